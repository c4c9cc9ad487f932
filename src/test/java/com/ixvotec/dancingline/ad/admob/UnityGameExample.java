/*
 * Runs the plug-in's whole flow once under Robolectric, with ad unit ids taken from system
 * properties. It requests an interstitial and drains the main looper so the load result arrives,
 * then shows the ad if it is ready and drains again so the open and close callbacks run. The same
 * steps then follow for a rewarded video. ShadowLog.stream sends every log line (report rows,
 * messages to the game and loads) to standard output. A missing id property passes null, which
 * logs only a request row and no load.
 */
package com.ixvotec.dancingline.ad.admob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity game's part, as its C# scripts call the plug-in. Not a test.
 * mvn -q test -Dtest=UnityGameExample -Dinterstitial=ID -Drewarded=ID [-Dconsent=true]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AdmobAdsManager ads = AdmobAdsManager.instance();
        // Boolean.getBoolean reads the system property "consent"; when it is absent or not "true",
        // the value is false.
        ads.setConsent(Boolean.getBoolean("consent"));

        ads.requestInterstital(System.getProperty("interstitial"));
        shadowOf(Looper.getMainLooper()).idle();
        if (ads.isInterstitalReady()) {
            ads.displayInterstital();
            shadowOf(Looper.getMainLooper()).idle();
        }

        ads.requestRewardBasedAd(System.getProperty("rewarded"));
        shadowOf(Looper.getMainLooper()).idle();
        if (ads.isVideoReady()) {
            ads.displayRewardBasedAd();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
