/*
 * Stand-in for the Google Mobile Ads SDK's RewardedVideoAd. Callbacks are posted to the main looper,
 * as the SDK delivers them. show() acts as a player who watches the video to the end and closes it.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * A concrete class here, while the SDK declares RewardedVideoAd as an interface with more methods,
 * such as pause, resume and destroy.
 */
public final class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private String adapterClassName;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final boolean filled = request.fills(adUnitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    loaded = true;
                    adapterClassName = AdMobAdapter.class.getName();
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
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
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem() {
                });
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }
}
