/*
 * Drives AdmobAdsManager through the calls the Unity game makes and checks what it writes out,
 * read back from three logs: report rows (tag IxvoTecSDK), messages to the game (tag Unity) and ad
 * loads (tag Ads). Each test starts from a new singleton, which startManager builds after clearing
 * the static instance field by reflection. Load results and show sequences are posted to the main
 * looper and run only when idle() drains it, so assertions made before idle() see only what the
 * manager does synchronously. Rows are compared as scene:action lists built by actions().
 */
package com.ixvotec.dancingline.ad.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Instrumented so that the manager's System.currentTimeMillis() follows Robolectric's clock
@Config(instrumentedPackages = "com.ixvotec.dancingline.ad.admob")
@RunWith(RobolectricTestRunner.class)
public class AdmobAdsManagerTest {
    /**
     * Matches the ca-app-pub-digits/digits pattern in AdRequest.fills, so its loads fill; "bad-id"
     * does not, so every load of it fails.
     */
    private static final String GOOD_ID = "ca-app-pub-1234/5678";
    /**
     * The AdMobAdapter class name, which InterstitialAd and RewardedVideoAd report as the
     * mediation adapter once a load fills.
     */
    private static final String ADMOB = "com.google.ads.mediation.admob.AdMobAdapter";

    private Activity activity;
    private AdmobAdsManager ads;

    @Before
    public void startManager() throws Exception {
        // Clearing the private static instance lets instance() build a new manager, so no loaded
        // ad, stored id or timestamp from a previous test carries over.
        Field instance = AdmobAdsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before instance() so the new manager starts with this activity;
        // startKeepsOneManagerOnTheFirstUnityActivity checks that it keeps working after the field
        // is cleared.
        UnityPlayer.currentActivity = activity;
        ads = AdmobAdsManager.instance();
    }

    private void idle() {
        // Runs everything posted to the main looper, where the ad classes deliver load results and
        // the open, reward and close callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Map<String, String>> rows() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IxvoTecSDK")) {
            // Each row is logged as "table params"; the limit of 2 keeps spaces inside the params,
            // and every row must go to cmplaysdk_ads.
            String[] tableAndParams = item.msg.split(" ", 2);
            assertEquals("cmplaysdk_ads", tableAndParams[0]);
            Map<String, String> row = new HashMap<>();
            for (String field : tableAndParams[1].split("&")) {
                // The limit of 2 keeps any later "=" in the value and yields "" for an empty
                // value, so "scene=1&action=101&reserve3=" gives {scene=1, action=101,
                // reserve3=""}.
                String[] keyAndValue = field.split("=", 2);
                row.put(keyAndValue[0], keyAndValue[1]);
            }
            rows.add(row);
        }
        return rows;
    }

    private Map<String, String> last() {
        // Throws IndexOutOfBoundsException when no row has been logged.
        List<Map<String, String>> rows = rows();
        return rows.get(rows.size() - 1);
    }

    private String actions() {
        StringBuilder actions = new StringBuilder();
        for (Map<String, String> row : rows()) {
            // Rows scene=1,action=101 then scene=1,action=8 give "1:101,1:8".
            actions.append(actions.length() == 0 ? "" : ",").append(row.get("scene")).append(':').append(row.get("action"));
        }
        return actions.toString();
    }

    private String messages() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Turns "AdMobAndroidManager.interstitialReceivedAd()" into
            // "interstitialReceivedAd()"; the messages are joined by single spaces.
            messages.append(item.msg.replace("AdMobAndroidManager.", "")).append(' ');
        }
        return messages.toString().trim();
    }

    private List<String> loads() {
        List<String> loads = new ArrayList<>();
        // AdRequest.fills logs one "loadAd adUnitId=... npa=0|1" line per load, so the list size
        // counts loads, retries included.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            loads.add(item.msg);
        }
        return loads;
    }

    @Test
    public void startKeepsOneManagerOnTheFirstUnityActivity() {
        // The manager must not need the field after it is created: instance() still returns the
        // same object and a load still fills.
        UnityPlayer.currentActivity = null;
        assertSame(ads, AdmobAdsManager.instance());
        ads.requestInterstital(GOOD_ID);
        idle();
        assertTrue(ads.isInterstitalReady());
    }

    @Test
    public void interstitialLoadsOnceAndReportsTheFill() {
        ads.requestInterstital(GOOD_ID);
        // The fill arrives only after idle(), so the ad is not ready yet even though rows 101 and
        // 8 are already logged.
        assertEquals("1:101,1:8", actions());
        assertFalse(ads.isInterstitalReady());
        // A request while the load is pending adds 101 and 106 but starts no second load, as the
        // load count of 1 at the end shows.
        ads.requestInterstital(GOOD_ID);
        idle();
        assertTrue(ads.isInterstitalReady());
        assertEquals("1:101,1:8,1:101,1:106,1:103", actions());
        // The fill row 103 carries ad_source 1 and the AdMob adapter name in reserve3.
        assertEquals("1", last().get("ad_source"));
        assertEquals(ADMOB, last().get("reserve3"));
        assertEquals("interstitialReceivedAd()", messages());
        ads.requestInterstital(GOOD_ID);
        // Requesting while an ad is ready logs 105 and loads nothing.
        assertEquals("1:105", last().get("scene") + ":" + last().get("action"));
        assertEquals(1, loads().size());
    }

    @Test
    public void emptyOrNullIdReportsOnlyTheRequest() {
        // Neither an empty nor a null id reaches a load; each call logs only its 101 row, scene 1
        // for the interstitial and 5 for the rewarded video.
        ads.requestInterstital("");
        ads.requestRewardBasedAd(null);
        idle();
        assertEquals("1:101,5:101", actions());
        assertTrue(loads().isEmpty());
    }

    @Test
    public void interstitialFailuresRetryThreeTimesAndAFillResetsTheBudget() {
        ads.requestInterstital("bad-id");
        idle();
        // One load plus three retries, each failing and each passed to the game as
        // interstitialFailedToReceiveAd().
        assertEquals(4, loads().size());
        assertEquals("interstitialFailedToReceiveAd() interstitialFailedToReceiveAd() "
                + "interstitialFailedToReceiveAd() interstitialFailedToReceiveAd()", messages());
        assertEquals("104", last().get("action"));
        // With no fill there is no adapter name, so ad_source is 0 and reserve3 is empty.
        assertEquals("0", last().get("ad_source"));
        assertEquals("", last().get("reserve3"));
        // The second request stores the bad id while the first still loads, so the reload after
        // the show fails again.
        ads.requestInterstital(GOOD_ID);
        ads.requestInterstital("bad-id");
        idle();
        assertTrue(ads.isInterstitalReady());
        ShadowLog.clear();
        ads.displayInterstital();
        idle();
        // Counted after ShadowLog.clear(), these are the reload after the show and its three
        // retries, so the fill before the show gave back the full retry budget.
        assertEquals(4, loads().size());
        assertFalse(ads.isInterstitalReady());
    }

    @Test
    public void interstitialShowsClosesAndReloads() {
        ads.requestInterstital(GOOD_ID);
        idle();
        ShadowLog.clear();
        ads.displayInterstital();
        idle();
        // The show logs 102, then 1 and 7 as the ad opens and closes; the close then triggers a
        // reload, which logs 101, 8 and the fill 103.
        assertEquals("1:102,1:1,1:7,1:101,1:8,1:103", actions());
        assertEquals("interstitialPresentingScreen(" + ADMOB + ") interstitialDismissingScreen() "
                + "interstitialReceivedAd()", messages());
        // Splitting "loadAd adUnitId=... npa=..." on spaces yields the id field, showing the
        // reload uses the id stored by the first request.
        assertEquals("adUnitId=" + GOOD_ID, loads().get(0).split(" ")[1]);
        assertTrue(ads.isInterstitalReady());
    }

    @Test
    public void showBeforeALoadReportsWhyAndRequests() {
        ads.displayInterstital();
        // With nothing loaded, the show logs 102, a 10 row and a fresh request 101; reserve2 on
        // the 10 row is 2 when nothing was requested before.
        assertEquals("1:102,1:10,1:101", actions());
        assertEquals("2", rows().get(1).get("reserve2"));
        ads.requestRewardBasedAd(GOOD_ID);
        ShadowLog.clear();
        // The rewarded load is still pending here (no idle()), so the 10 row carries reserve2 1
        // and the fresh request is answered with 106.
        ads.displayRewardBasedAd();
        assertEquals("5:102,5:10,5:101,5:106", actions());
        assertEquals("1", rows().get(1).get("reserve2"));
    }

    @Test
    public void leavingTheApplicationIsReported() {
        ads.requestInterstital(GOOD_ID);
        ads.requestRewardBasedAd(GOOD_ID);
        idle();
        ShadowLog.clear();
        // Called directly, as the SDK would call them; each logs action 2 for its scene and tells
        // the game the player left the app.
        ads.onAdLeftApplication();
        ads.onRewardedVideoAdLeftApplication();
        assertEquals("1:2,5:2", actions());
        assertEquals(ADMOB, last().get("reserve3"));
        assertEquals("interstitialLeavingApplication() rewardBasedAdLeavingApplication()", messages());
    }

    @Test
    public void rewardedVideoLoadsOnceAndReportsTheFill() {
        ads.requestRewardBasedAd(GOOD_ID);
        assertFalse(ads.isVideoReady());
        idle();
        assertTrue(ads.isVideoReady());
        assertEquals("5:101,5:8,5:103", actions());
        assertEquals("1", last().get("ad_source"));
        assertEquals("rewardBasedAdDidReceiveAd()", messages());
        ads.requestRewardBasedAd(GOOD_ID);
        assertEquals("105", last().get("action"));
        assertEquals(1, loads().size());
    }

    @Test
    public void rewardedVideoFailuresReportAndRetryThreeTimes() {
        ads.requestRewardBasedAd("bad-id");
        idle();
        assertEquals(4, loads().size());
        assertFalse(ads.isVideoReady());
        assertEquals("104", last().get("action"));
        // failure holds the error code passed on a failed load,
        // AdRequest.ERROR_CODE_INVALID_REQUEST, which is 1.
        assertEquals("1", last().get("failure"));
        assertEquals("rewardBasedAdFailedToReceiveAd() rewardBasedAdFailedToReceiveAd() "
                + "rewardBasedAdFailedToReceiveAd() rewardBasedAdFailedToReceiveAd()", messages());
    }

    @Test
    public void rewardedVideoRewardsClosesAndReloads() {
        ads.requestRewardBasedAd(GOOD_ID);
        idle();
        ShadowLog.clear();
        ads.displayRewardBasedAd();
        idle();
        // RewardedVideoAd.show runs opened, started, completed, rewarded and closed in one go; the
        // manager logs 3, 4 and 7 for them and then reloads.
        assertEquals("5:102,5:3,5:4,5:7,5:101,5:8,5:103", actions());
        assertEquals("rewardBasedAdRewardedUser(reward|1.0) rewardBasedAdDidClosed(" + ADMOB + ") "
                + "rewardBasedAdDidReceiveAd()", messages());
        assertTrue(ads.isVideoReady());
    }

    @Test
    public void consentDecidesNonPersonalizedAdsForLaterLoads() {
        // npa is decided as each load starts: this load comes before any setConsent call and gets
        // npa=1, while the next one, after setConsent(true), gets npa=0.
        ads.requestInterstital(GOOD_ID);
        ads.setConsent(true);
        ads.requestRewardBasedAd(GOOD_ID);
        ads.setConsent(false);
        // Sent while the rewarded load is pending, so no load follows and the count stays at two.
        ads.requestRewardBasedAd("ca-app-pub-1/2");
        idle();
        List<String> loads = loads();
        assertTrue(loads.get(0).endsWith("npa=1"));
        assertTrue(loads.get(1).endsWith("npa=0"));
        assertEquals(2, loads.size());
        // The reload after this show starts after setConsent(false) and so gets npa=1.
        ads.displayRewardBasedAd();
        idle();
        assertTrue(loads().get(2).endsWith("npa=1"));
    }

    @Test
    public void reportRowCarriesTheFieldsAsBuilt() {
        // The arguments land in the row as scene 6, action 9, commercial false as 0, failure 3,
        // remove_ads true as 1 and reserve3 as given; the mixed-case Vungle name still gives
        // ad_source 5.
        ads.ReportAdmobAd("COM.VUNGLE.MEDIATION.vungleadapter", 6, 9, false, 3, true);
        Map<String, String> row = last();
        assertEquals("6", row.get("scene"));
        assertEquals("9", row.get("action"));
        assertEquals("5", row.get("ad_source"));
        assertEquals("0", row.get("commercial"));
        assertEquals("3", row.get("failure"));
        assertEquals("1", row.get("remove_ads"));
        assertEquals("COM.VUNGLE.MEDIATION.vungleadapter", row.get("reserve3"));
        // The current time in whole seconds, for example 100999 ms gives 100; the instrumented
        // clock makes both sides read the same millis.
        assertEquals(String.valueOf(ShadowSystem.currentTimeMillis() / 1000), row.get("uptime2"));
        assertTrue(ShadowLog.getLogsForTag("AdmobAdsManager").get(0).msg.startsWith("reportAdmobAd"));
        // An unknown adapter name and an empty one both fall back to ad_source 0.
        ads.ReportAdmobAd("com.example.UnknownAdapter", 1, 1, true, 0, false);
        assertEquals("0", last().get("ad_source"));
        ads.ReportAdmobAd("", 1, 1, true, 0, false);
        assertEquals("0", last().get("ad_source"));
    }

    @Test
    public void reserve1CountsSecondsSinceThePreviousRequestAndTheLoad() {
        SystemClock.sleep(100000);
        ads.requestInterstital("");
        // The first request reports reserve1 0 even though 100 s have already passed on the clock.
        assertEquals("0", last().get("reserve1"));
        SystemClock.sleep(30000);
        ads.requestInterstital(GOOD_ID);
        // rows().get(1) is the second request's 101 row, logged 30 s after the first request.
        assertEquals("30", rows().get(1).get("reserve1"));
        SystemClock.sleep(5000);
        idle();
        assertEquals("103", last().get("action"));
        // The fill row counts the 5 s since its own request, not the time since the first request.
        assertEquals("5", last().get("reserve1"));
    }

    @Test
    public void networkFieldFollowsTheConnectedNetwork() {
        // The three cases match the values NetUtil.getNetworkState returns: no active network 0,
        // Wi-Fi 1, mobile 2.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ads.ReportAdmobAd("", 1, 1, true, 0, false);
        assertEquals("0", last().get("network"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ads.ReportAdmobAd("", 1, 1, true, 0, false);
        assertEquals("1", last().get("network"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ads.ReportAdmobAd("", 1, 1, true, 0, false);
        assertEquals("2", last().get("network"));
    }
}
