/*
 * Bridges a Unity game to Google Mobile Ads interstitial and rewarded video ads through one shared
 * instance that also listens for both ad kinds. Calls from Unity (request, display, readiness
 * checks, consent) post their ad work to the Unity activity's UI thread. SDK callbacks update the
 * loaded and loading flags, pass each event to the Unity GameObject "AdMobAndroidManager" through
 * UnitySendMessage, and start a reload after a close or a failed load. Most steps also report an
 * analytics row through ReportAdmobAd, which works out elapsed-time fields from the request and
 * show timestamps kept on this instance.
 */
package com.ixvotec.dancingline.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixvotec.base.util.CMLog;
import com.ixvotec.base.util.NetUtil;
import com.ixvotec.internalpush.IxvoTecSDK;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One object is the listener for both the interstitial (as an AdListener) and the rewarded video,
 * so the two kinds of callback are told apart only by which overridden method fires.
 */
public class AdmobAdsManager extends AdListener implements RewardedVideoAdListener {
    private static AdmobAdsManager instance;
    /**
     * Set inside the rewarded request runnable; the rewarded callbacks read its mediation adapter
     * class name for their reports.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Stored on each request with a non-empty id, so display, close and failure paths can reload
     * the same unit without the caller passing it again.
     */
    private String mInterstitialAdPlacementId;
    private String mRewardedVideoAdPlacementId;

    private final String TAG = "AdmobAdsManager";
    /**
     * Reload budget for consecutive load failures: it starts at 3, drops by one on each retried
     * failure, and goes back to 3 on any successful load, so a run of failures gets three retries
     * (four loads in all).
     */
    private int mRetryTimeInterstitialAd = 3;
    private int mRetryTimeRewardedVideoAd = 3;
    /**
     * Stays false until setConsent(true), so by default every request asks for non-personalized
     * ads.
     */
    private boolean isConsent = false;

    private InterstitialAd mInterstitialAd;

    /**
     * The loaded flags drive isInterstitalReady and isVideoReady. The loading flags stop a second
     * load while one is in flight and let reports tell "still loading" apart from "not loaded".
     */
    private boolean isInterstitialAdLoaded = false;
    private boolean isRewardedVideoAdLoaded = false;
    private Activity currentActivity;
    private Context mContext = null;
    private boolean isBannerAdLoading = false;
    private boolean isInterstitialAdLoading = false;
    private boolean isRewardedVideoAdLoading = false;
    /**
     * Epoch seconds at which the SDK load was actually started; used for the elapsed time in load
     * success and failure reports.
     */
    private long requestBannerTime = 0;
    private long requestISTime = 0;
    private long requestRVTime = 0;

    /**
     * Epoch seconds of the last request or show call from Unity. ReportAdmobAd reads each value
     * before the caller overwrites it, so a report carries the gap since the previous call.
     */
    private long lastCallRequestBannerTime = 0;
    private long lastCallRequestISTime = 0;
    private long lastCallRequestRVTime = 0;
    private long lastCallShowBannerTime = 0;
    private long lastCallShowISTime = 0;
    private long lastCallShowRVTime = 0;
    /**
     * Needs UnityPlayer.currentActivity to be set at first use. The activity is used for UI-thread
     * posting and ad creation, and the application context for the network state in reports.
     */
    private AdmobAdsManager(){
        currentActivity = UnityPlayer.currentActivity;
        mContext = UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * Creates the single instance lazily; the null check is repeated inside the lock so two
     * threads racing on the first call still build only one.
     */
    public static AdmobAdsManager instance(){
        if (null == instance) {
            synchronized (AdmobAdsManager.class) {
                if (instance == null) {
                    instance = new AdmobAdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Consent is read when the request is built, so setConsent only affects loads started after
     * it.
     */
    private AdRequest createRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Without consent, request non-personalized ads
        if (!isConsent) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequestBuilder.build();
    }

    /**
     * Reports and timestamps the call. For a non-empty id it stores the id, then on the UI thread
     * starts a new load unless an ad is ready or a load is already running. A null or empty id is
     * still reported but loads nothing.
     */
    public void requestInterstital(final String placementId){
        Log.e(TAG, "requestInterstital   placementId:" + placementId);
        // Reported before the timestamp below is updated, so reserve1 holds the seconds since the
        // previous request call, or 0 on the first call.
        ReportAdmobAd("",1,101,true,0,false);
        lastCallRequestISTime = getTimeStampSec();
        if(!TextUtils.isEmpty(placementId)){
            this.mInterstitialAdPlacementId = placementId;

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flags are checked and set on the UI thread, so a request queued behind
                    // another one sees that request's loading flag.
                    if(isInterstitalReady()){
                        ReportAdmobAd("",1,105,true,0,false);
                        return;
                    }else if(isInterstitialAdLoading){
                        ReportAdmobAd("",1,106,true,0,false);
                        return;
                    }
                    // Each load builds a new InterstitialAd, which replaces the object that the
                    // interstitial callbacks read.
                    isInterstitialAdLoaded = false;
                    mInterstitialAd = new InterstitialAd(currentActivity);
                    mInterstitialAd.setAdListener(AdmobAdsManager.this);
                    mInterstitialAd.setAdUnitId(placementId);
                    mInterstitialAd.loadAd(createRequest());
                    // Stamped after loadAd returns; load-time reports measure from this moment.
                    requestISTime = getTimeStampSec();
                    isInterstitialAdLoading = true;
                    ReportAdmobAd("",1,8,true,0,false);
                }
            });

        }
    }

    /**
     * Reflects only the flag set in onAdLoaded, not the SDK's own isLoaded(), which
     * displayInterstital checks instead.
     */
    public boolean isInterstitalReady(){
        return isInterstitialAdLoaded;
    }

    /**
     * Shows the ad if the SDK reports it loaded; otherwise it reports a failed show and requests a
     * new load of the last stored unit.
     */
    public void displayInterstital(){
        Log.e(TAG,"displayInterstital");
        ReportAdmobAd("",1,102,true,0,false);
        lastCallShowISTime = getTimeStampSec();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mInterstitialAd!=null && mInterstitialAd.isLoaded()){
                    mInterstitialAd.show();
                }else{
                    // Reported before the reload so that reserve2 captures the loading state at
                    // this moment: 1 if a load is in flight, otherwise 2.
                    ReportAdmobAd("",1,10,true,0,false);
                    requestInterstital(mInterstitialAdPlacementId);
                }
            }
        });
    }

    /**
     * Same flow as requestInterstital under scene 5, except that the rewarded instance comes from
     * MobileAds and the unit id is passed to loadAd rather than set on the ad object.
     */
    public void requestRewardBasedAd(final String placementId){
        Log.e(TAG,"requestRewardBasedAd   placementId:"+placementId);
        ReportAdmobAd("",5,101,true,0,false);
        lastCallRequestRVTime = getTimeStampSec();
        if(!TextUtils.isEmpty(placementId)){
            this.mRewardedVideoAdPlacementId = placementId;

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isVideoReady()){
                        ReportAdmobAd("",5,105,true,0,false);
                        return;
                    }else if(isRewardedVideoAdLoading){
                        ReportAdmobAd("",5,106,true,0,false);
                        return;
                    }
                    isRewardedVideoAdLoaded = false;
                    mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(currentActivity);
                    mRewardedVideoAd.setRewardedVideoAdListener(AdmobAdsManager.this);
                    mRewardedVideoAd.loadAd(placementId, createRequest());
                    isRewardedVideoAdLoading = true;
                    requestRVTime = getTimeStampSec();
                    ReportAdmobAd("",5,8,true,0,false);
                }
            });

        }
    }

    public boolean isVideoReady(){
        return isRewardedVideoAdLoaded;
    }

    /**
     * Mirrors displayInterstital for the rewarded video, reloading the last stored rewarded unit
     * when nothing is loaded.
     */
    public void displayRewardBasedAd(){
        Log.e(TAG,"displayRewardBasedAd");
        ReportAdmobAd("",5,102,true,0,false);
        lastCallShowRVTime = getTimeStampSec();
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mRewardedVideoAd!=null && mRewardedVideoAd.isLoaded()){
                    mRewardedVideoAd.show();
                }else{
                    ReportAdmobAd("",5,10,true,0,false);
                    requestRewardBasedAd(mRewardedVideoAdPlacementId);
                }
            }
        });
    }

    /**
     * Only stored here; it takes effect at the next createRequest.
     */
    public void setConsent(boolean isConsent) {
        this.isConsent = isConsent;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Marks the ad ready, ends loading and refills the retry budget, then reports with the
        // mediation adapter name so that ad_source can be derived.
        isRewardedVideoAdLoaded = true;
        isRewardedVideoAdLoading = false;
        mRetryTimeRewardedVideoAd = 3;
        String className = mRewardedVideoAd.getMediationAdapterClassName();
        // A null or empty adapter name becomes "", so the report string gets a value and the
        // ad_source lookup returns 0.
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,5,103,true,0,false);
        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdDidReceiveAd", "");

    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
        String className = mRewardedVideoAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,5,3,true,0,false);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        String className = mRewardedVideoAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,5,7,true,0,false);
        Log.e(TAG,"devlog  onRewardedVideoAdClosed  rewardBasedAdDidClosed   className:"+className);
        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdDidClosed", className);
        // The loaded flag must be cleared before the reload; otherwise requestRewardBasedAd would
        // see isVideoReady() as true and skip the load with a 105 report.
        isRewardedVideoAdLoaded = false;
        requestRewardBasedAd(mRewardedVideoAdPlacementId);
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.e(TAG, "devlog  nRewarded  rewardBasedAdRewardedUser");
        // The reward item is never read; Unity always receives the fixed string "reward|1.0".
        String className = mRewardedVideoAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,5,4,true,0,false);
        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdRewardedUser", "reward|1.0");


    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        String className = mRewardedVideoAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,5,2,true,0,false);

        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdLeavingApplication", "");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Both flags are cleared first so the retry below is not turned away as already loading.
        // Unity is told about every failure, including those that will be retried.
        isRewardedVideoAdLoaded = false;
        isRewardedVideoAdLoading = false;
        String className = mRewardedVideoAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,5,104,true,1,false);

        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "rewardBasedAdFailedToReceiveAd", "");

        // Example: with a budget of 3 the first failure retries and leaves 2, the second leaves 1,
        // the third leaves 0, and a fourth failure starts no reload until a load succeeds.
        if(mRetryTimeRewardedVideoAd > 0){
            requestRewardBasedAd(mRewardedVideoAdPlacementId);
            mRetryTimeRewardedVideoAd--;
            Log.d("admob", "onRewardedVideoAdFailedToLoad Retry  requestRewardBasedAd    mRewardedVideoAdPlacementId:" + mRewardedVideoAdPlacementId
                    + "  mRetryTimeRewardedVideoAd:" + mRetryTimeRewardedVideoAd);
        }

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onAdClosed() {
        // Readiness is cleared before the reload so that requestInterstital does not skip the load
        // as already ready.
        isInterstitialAdLoaded = false;
        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "interstitialDismissingScreen", "");
        String className = mInterstitialAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,1,7,true,0,false);
        requestInterstital(mInterstitialAdPlacementId);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Both flags are cleared first so the retry is not rejected by the loading check; the
        // budget then works as for the rewarded video.
        isInterstitialAdLoaded = false;
        isInterstitialAdLoading = false;
        String className = mInterstitialAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,1,104,true,1,false);

        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "interstitialFailedToReceiveAd", "");

        if(mRetryTimeInterstitialAd > 0){
            requestInterstital(mInterstitialAdPlacementId);
            mRetryTimeInterstitialAd--;
            Log.d("admob", "onAdFailedToLoad Retry  requestInterstital   mInterstitialAdPlacementId:" + mInterstitialAdPlacementId
                    + "  mRetryTimeInterstitialAd:" + mRetryTimeInterstitialAd);
        }
    }

    @Override
    public void onAdLeftApplication() {
        String className = mInterstitialAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,1,2,true,0,false);
        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "interstitialLeavingApplication", "");
    }

    @Override
    public void onAdOpened() {
        String className = mInterstitialAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,1,1,true,0,false);
        Log.e(TAG,"devlog  onAdOpened   className:"+className);
        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "interstitialPresentingScreen", className);
    }

    @Override
    public void onAdLoaded() {
        // Refilling the budget here means only consecutive failures use up retries.
        isInterstitialAdLoaded = true;
        isInterstitialAdLoading = false;
        mRetryTimeInterstitialAd = 3;
        String className = mInterstitialAd.getMediationAdapterClassName();
        if(TextUtils.isEmpty(className)){
            className = "";
        }
        ReportAdmobAd(className,1,103,true,0,false);
        UnityPlayer.UnitySendMessage("AdMobAndroidManager", "interstitialReceivedAd", "");
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdImpression() {
    }

    // reserve1: elapsed seconds for the action, reserve2: reason a show failed (1 = still loading, 2 = not loaded)
    public void ReportAdmobAd(String adapterName,int scene,int action,
                              boolean commercial,int failure,boolean remove_ads) {
        // Scene 1 picks the interstitial fields, 5 the rewarded ones and 6 the banner ones. For
        // any other scene both reserves stay 0, except for the default of 2 that action 10 sets.
        long reserve1 = 0;
        int reserve2 = 0;
        long curTime = getTimeStampSec();
        if(action == 10){
            reserve2 = 2;
            if(scene == 1 && isInterstitialAdLoading){
                reserve2 = 1;
            }else if(scene == 5 && isRewardedVideoAdLoading){
                reserve2 = 1;
            }else if(scene == 6 && isBannerAdLoading){
                reserve2 = 1;
            }
        }else if(action == 103 || action == 104){
            if (scene == 1) {
                reserve1 = curTime - requestISTime;
            } else if (scene == 5) {
                reserve1 = curTime - requestRVTime;
            } else if (scene == 6) {
                reserve1 = curTime - requestBannerTime;
            }
        }else if(action == 101){
            if (scene == 1 && lastCallRequestISTime >0) {
                reserve1 = curTime - lastCallRequestISTime;
            } else if (scene == 5 && lastCallRequestRVTime>0) {
                reserve1 = curTime - lastCallRequestRVTime;
            } else if (scene == 6 && lastCallRequestBannerTime >0) {
                reserve1 = curTime - lastCallRequestBannerTime;
            }
        }else if(action == 102){
            if (scene == 1 && lastCallShowISTime >0) {
                reserve1 = curTime - lastCallShowISTime;
            } else if (scene == 5 && lastCallShowRVTime>0) {
                reserve1 = curTime - lastCallShowRVTime;
            } else if (scene == 6 && lastCallShowBannerTime >0) {
                reserve1 = curTime - lastCallShowBannerTime;
            }
        }
        int ad_source = getAdSourceByAdapterName(adapterName);
        // curTime is reused here as milliseconds: uptime2 turns it back into epoch seconds, and
        // player_time formats the same instant in the default time zone.
        curTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(curTime);
        String timeinfo = sdf.format(date);
        String tableName = "cmplaysdk_ads";
        // Values are joined as they are, with reserve1 narrowed to int and booleans sent as 1 or
        // 0.
        String strParams = "scene=" + scene
                + "&action=" + action
                + "&ad_source=" + ad_source
                + "&commercial=" + (commercial ? 1 : 0)
                + "&failure=" + failure
                + "&remove_ads=" + (remove_ads ? 1 : 0)
                + "&reserve1=" + (int) reserve1
                + "&reserve2=" + String.valueOf(reserve2)
                + "&reserve3=" + adapterName
                + "&reserve4=" + ""
                + "&uptime2=" + String.valueOf(curTime/1000)
                + "&player_time=" + timeinfo
                + "&network=" + String.valueOf(NetUtil.getNetworkState(mContext));

        // Sent under the fixed table name together with the query-style parameter string.
        IxvoTecSDK.reportData(tableName, strParams);
        CMLog.d(TAG, "reportAdmobAd  tableName:" + tableName + "\nstrParams:" + strParams);
    }

    // Maps a mediation adapter class name to the reported ad source id
    private int getAdSourceByAdapterName(String adapterName){
        // Each name is compared exactly but ignoring case; several adapters share one id, and any
        // unlisted name, including the empty one, yields 0.
        int ad_source = 0;

        if("com.google.ads.mediation.admob.AdMobAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 1;
        }else if("com.ixvotec.ad.Interstitial.AdxAds".equalsIgnoreCase(adapterName)
                || "com.aidem.DFPAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 2;
        }else if("com.google.ads.mediation.customevent.CustomEventAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 2;
        }
        else if("com.google.ads.mediation.unity.UnityAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 3;
        }else if("com.google.ads.mediation.ironsource.IronSourceAdapter".equalsIgnoreCase(adapterName)
                || "com.google.ads.mediation.ironsource.IronSourceRewardedAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 4;
        }else if("com.vungle.mediation.VungleAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 5;
        }else if("com.applovin.mediation.ApplovinAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 6;
        }else if("com.google.ads.mediation.facebook.FacebookAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 7;
        }else if("com.mopub.mobileads.dfp.adapters.MoPubAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 8;
        }else if("com.google.ads.mediation.chartboost.ChartboostAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 9;
        }else if("com.jirbo.adcolony.AdColonyAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 11;
        }else if("com.google.ads.mediation.tapjoy.TapjoyAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 12;
        }else if("com.aidem.BatMobiAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 13;
        }
        else if("com.ixvotec.dancingline.ad.admob.Mobvista.interstitialvideoanativedapter.MintegralCustomEventInterstitialVideoNative".equalsIgnoreCase(adapterName)
        || "com.ixvotec.dancingline.ad.admob.Mobvista.rewardadapter.MTGToAdmobRewardVideoAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 14;
        }
        else if("com.aiming.mdt.sdk.ad.interstitialAd.adapter.AdmobInterstitialAdapter".equalsIgnoreCase(adapterName)
                || "com.aiming.mdt.sdk.ad.videoad.adapter.AdmobVideoAdapter".equalsIgnoreCase(adapterName)){
            ad_source = 15;
        }
        return ad_source;
    }

    public long getTimeStampSec()
    {
        // Integer division truncates, so calls within the same second return one value and
        // elapsed-time reports can be 0.
        return System.currentTimeMillis() / 1000;
    }
}
