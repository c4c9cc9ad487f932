/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest. No ad server is reached: fills() stands for
 * the server's answer to a load.
 */
package com.google.android.gms.ads;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return networkExtras.get(adapterClass);
    }

    /**
     * Stand-in only: logs the load of this request for the ad unit id, and answers whether it is
     * filled, which a well-formed ad unit id is.
     */
    public boolean fills(String adUnitId) {
        Bundle extras = getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class);
        boolean npa = extras != null && "1".equals(extras.getString("npa"));
        Log.i("Ads", "loadAd adUnitId=" + adUnitId + " npa=" + (npa ? 1 : 0));
        return adUnitId != null && AD_UNIT_ID.matcher(adUnitId).matches();
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
