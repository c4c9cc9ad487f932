/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd. Callbacks are posted to the main looper,
 * as the SDK delivers them. show() acts as a player who watches the ad and closes it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private String adUnitId;
    private String adapterClassName;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * An unset ad unit id only fails the load here, unlike the Google Mobile Ads SDK, which throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = request.fills(adUnitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    loaded = true;
                    adapterClassName = AdMobAdapter.class.getName();
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }
}
