package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.zcoup.base.callback.AdEventListener;
import com.zcoup.base.core.ZCNative;
import com.zcoup.base.core.ZcoupSDK;
import com.zcoup.base.enums.AdSize;
import com.zcoup.base.utils.HttpRequester;
import com.zcoup.base.vo.AdsVO;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shows interstitials and inline banners from several ad networks in waterfall order. Each network
 * is tried in turn until one fills or the list runs out. Flows, delays and timestamps are static,
 * so they are shared by every instance and survive a new controller being created.
 */
public class AdController {

    //
    // --------- LOAD REMOTE CONFIG return CHOOSED FLOWS/DELAYS ----------
    //
    public static List<String> NETWORK_FLOW;
    /**
     * Always kept equal to NETWORK_FLOW.size(); the waterfall index is compared against it, not
     * against the list.
     */
    public static int NETWORK_COUNT;

    public static List<String> BANNERS_NETWORK_FLOW;
    public static int BANNERS_NETWORK_COUNT;

    /**
     * Minimum seconds between interstitials, measured from lastTimeInterstitial.
     */
    public static int DELAY_BETWENN_ADS_SECONDS = 40;
    public static int DELAY_BANNER_REFRESH = 30;

    public static boolean STARTAPP_SPLASH;

    private String STARTAPP_APP_ID = "YOUR_STARTAPP_APP_ID";

    private String APPNEXT_BANNER_ID = "YOUR_APPNEXT_BANNER_ID";
    private String APPNEXT_INTERSTITIAL_ID = "YOUR_APPNEXT_INTERSTITIAL_ID";

    private String AD_COLONY_APP_ID = "YOUR_ADCOLONY_APP_ID";
    private String AD_COLONY_INTERSTITIAL_ID = "YOUR_ADCOLONY_INTERSTITIAL_ZONE_ID";
    private String AD_COLONY_BANNER_ID = "YOUR_ADCOLONY_BANNER_ZONE_ID";

    private String MINTEGRAL_APP_ID = "YOUR_MINTEGRAL_APP_ID";
    private String MINTEGRAL_KEY = "YOUR_MINTEGRAL_KEY";
    private String MINTEGRAL_BANNER_ID = "YOUR_MINTEGRAL_BANNER_ID";
    private String MINTEGRAL_BANNER_UNIT_ID = "YOUR_MINTEGRAL_BANNER_UNIT_ID";

    private String MINTEGRAL_INTERSTITIAL_VIDEO_ID = "YOUR_MINTEGRAL_INTERSTITIAL_VIDEO_ID";
    private String MINTEGRAL_INTERSTITIAL_VIDEO_UNIT_ID = "YOUR_MINTEGRAL_INTERSTITIAL_VIDEO_UNIT_ID";

    private String CLOUDMOBI_INTERSTITIAL_ID = "YOUR_CLOUDMOBI_INTERSTITIAL_ID";
    private String CLOUDMOBI_BANNER_ID = "YOUR_CLOUDMOBI_BANNER_ID";

    private boolean isSplash = true;

    Activity activity;

    public AdController(Activity activity) {
        this.activity = activity;
    }

    private StartAppAd startAppAd;
    private StartAppListener startAppListener;
    private StartAppAdEventListener startAppAdEventListener;

    private AdColonyFullScreenListener adColonyFullScreennListener;

    String LANG = "us";

    private int currentInterstitialAdNetwork = 0;
    private int currentBannerAdNetwork = 0;

    public static Date lastTimeInterstitial = null;
    public static Date lastTimeBannerRefresh = null;


    /**
     * Width in dp, for example 1080 px / density 3.0 = 360. Stays 0 if reading the metrics throws.
     */
    private int screenWidth = 0;

    private void setScreenWidth() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);

            float screenDensity = activity.getResources().getDisplayMetrics().density;
            screenWidth = (int) (((float) displayMetrics.widthPixels) / screenDensity);
        } catch (Exception e) {

        }
    }

    /**
     * Call once the layout containing inlineBannerLayout is set, because banner listeners add
     * views to it.
     */
    public void initAds() {

        LANG = AdUtil.getLanguage(activity.getApplicationContext());

        // Only filled when still null, so flows already set by updateAdsConfig or an earlier
        // instance are kept.
        if (NETWORK_FLOW == null) {
            NETWORK_FLOW = AdUtil.chooseAdNetworkByLang(LANG);
            NETWORK_COUNT = NETWORK_FLOW.size();
        }

        if (BANNERS_NETWORK_FLOW == null) {
            BANNERS_NETWORK_FLOW = AdUtil.chooseBannersAdNetworkByLang(LANG);
            BANNERS_NETWORK_COUNT = BANNERS_NETWORK_FLOW.size();
        }
        setScreenWidth();

        Log.e("testad", "Network FLOW:");
        for(String network : NETWORK_FLOW) {
            Log.e("testad", network);
        }

        Log.e("testad", "Banners Network FLOW:");
        for(String network : BANNERS_NETWORK_FLOW) {
            Log.e("testad", network);
        }

        Log.e("testad", "LANG: " + LANG);

        AdColonyAppOptions options = new AdColonyAppOptions();
        options.setGDPRConsentString("1").setGDPRRequired(true);
        AdColony.configure(activity, options, AD_COLONY_APP_ID, AD_COLONY_INTERSTITIAL_ID, AD_COLONY_BANNER_ID);
        adColonyFullScreennListener = new AdColonyFullScreenListener();


        StartAppSDK.init(activity, STARTAPP_APP_ID, false);
        StartAppSDK.setUserConsent (activity,
                "pas",
                System.currentTimeMillis(),
                true);
        // The StartApp splash is disabled unless STARTAPP_SPLASH is set to true before this call.
        if(!STARTAPP_SPLASH) {
            StartAppAd.disableSplash();
        }
        startAppAd = new StartAppAd(activity);
        startAppListener = new StartAppListener();
        startAppAdEventListener = new StartAppAdEventListener();

        ZcoupSDK.initialize(activity, CLOUDMOBI_INTERSTITIAL_ID);

        ZcoupSDK.uploadConsent(activity, true, "GDPR", new HttpRequester.Listener() {

            @Override
            public void onGetDataSucceed(byte[] data) {}

            @Override
            public void onGetDataFailed(String error)
            {}
        });
        ZcoupSDK.setSchema(true);

        // Must be looked up before the first banner request, since every banner callback writes
        // into this layout.
        sdkXInlineBannerLayout = (RelativeLayout)activity.findViewById(R.id.inlineBannerLayout);


        // The StartApp banner view must exist before chooseAndDisplayInlineBanner can pick
        // StartApp.
        initializeBanners();

        chooseAndDisplayInlineBanner();

        // Back-dated by one hour so the first displayFullScreenAd passes the delay check, as long
        // as DELAY_BETWENN_ADS_SECONDS is under 3600.
        if (lastTimeInterstitial == null) {
            lastTimeInterstitial = new Date(System.currentTimeMillis() - (1000 * 60 * 60)); // ustawiamy godzine wstecz zeby sie pokazala ogloszeniowka
        }

        if (lastTimeBannerRefresh == null) {
            lastTimeBannerRefresh = new Date();
        }
    }

    Banner startAppBanner;

    /**
     * Creates a fresh StartApp banner view; a refresh replaces the old one rather than reloading
     * it.
     */
    public void initializeBanners() {
        startAppBanner = new Banner(activity);

    }

    /**
     * Restarts the banner waterfall from its first network once DELAY_BANNER_REFRESH seconds have
     * passed. With the default of 30, a call 29 s after the last refresh does nothing.
     */
    public void refreshBanner() {
        if (lastTimeBannerRefresh != null) {
            Date now = new Date();
            long diff = now.getTime() - lastTimeBannerRefresh.getTime();
            long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            Log.e("testad", "BANNER AD, DIFF: "+ diffInSeconds);
            if (diffInSeconds >= DELAY_BANNER_REFRESH) {
                currentBannerAdNetwork = 0;
                initializeBanners();
                chooseAndDisplayInlineBanner();
                lastTimeBannerRefresh = new Date();
            }
        }
    }

    /**
     * An empty list or a delay of zero or less keeps the current value. The counts are always
     * recomputed, so the current flows must already be non-null when an empty list is passed.
     */
    public void updateAdsConfig(List<String> networkFlow, List<String> bannersFlow, int adsDelay, int bannersDelay) {
        if (networkFlow.size() > 0) {
            NETWORK_FLOW = networkFlow;
        }

        NETWORK_COUNT = NETWORK_FLOW.size();

        if (bannersFlow.size() > 0) {
            BANNERS_NETWORK_FLOW = bannersFlow;
        }

        BANNERS_NETWORK_COUNT = BANNERS_NETWORK_FLOW.size();

        if (adsDelay > 0) {
            DELAY_BETWENN_ADS_SECONDS = adsDelay;
        }

        if (bannersDelay > 0) {
            DELAY_BANNER_REFRESH = bannersDelay;
        }

        Log.e("testads", "New network FLOW:");
        for(String network : NETWORK_FLOW) {
            Log.e("testads",network);
        }

        Log.e("testads", "New banners network FLOW:");
        for(String network : BANNERS_NETWORK_FLOW) {
            Log.e("testads",network);
        }

        Log.e("testads", "New Interstitial Delay: "+DELAY_BETWENN_ADS_SECONDS);
        Log.e("testads", "New Banners Delay: "+DELAY_BANNER_REFRESH);
    }


    public void setOffSplashAd() {
        Log.e("testad", "STARTAPP FALSE");
        isSplash = false;
        STARTAPP_SPLASH = isSplash;
    }

    public void setOnSplashAd() {
        Log.e("testad", "STARTAPP TRUE");
        isSplash = true;
        STARTAPP_SPLASH = isSplash;
    }

    private boolean bannerClosed = false;

    /**
     * The waterfall restarts at index 0, and the timestamp is set before any request. Repeated
     * calls within the delay therefore cannot start a second waterfall. For example, with a delay
     * of 40 and the last ad 25 s ago, the call is skipped.
     */
    public void displayFullScreenAd() {
        try {

            // na poczatku sprawdzamy czas i dopiero jak jest wystarczajacy to pokazujemy
            Date now = new Date();

            if (lastTimeInterstitial == null) {
                Log.e("testad", "JUST SHOW AD");
                currentInterstitialAdNetwork = 0;
                lastTimeInterstitial = new Date();
                chooseAndDisplayInterstitial();
            } else {
                long diff = now.getTime() - lastTimeInterstitial.getTime();
                long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                Log.e("testad", "TRY SHOW AD, DIFF: "+ diffInSeconds);
                if (diffInSeconds >= DELAY_BETWENN_ADS_SECONDS) {
                    currentInterstitialAdNetwork = 0;
                    lastTimeInterstitial = new Date();
                    chooseAndDisplayInterstitial();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Requests from the next network in NETWORK_FLOW and advances the index. Each network's
     * failure callback calls back here, which moves to the next one. A name that is not one of the
     * AdUtil constants matches no case, so nothing is requested and this round ends.
     */
    private void chooseAndDisplayInterstitial() {

        if (currentInterstitialAdNetwork < NETWORK_COUNT) {
            Log.e("testad", "WYSWIETLAM REKLAME: " + NETWORK_FLOW.get(currentInterstitialAdNetwork));


                switch (NETWORK_FLOW.get(currentInterstitialAdNetwork++)) {
                    case AdUtil.STARTAPP:
                        displayStartAppFullScreen();
                        break;
                    case AdUtil.ADCOLONY:
                        displayAdColonyInterstitial();
                        break;
                    case AdUtil.CLOUDMOBI:
                        displayCloudmobiInterstitial();
                        break;
                }

                // A banner marked closed is reloaded from the first banner network whenever an
                // interstitial is attempted.
                if (bannerClosed) {
                    currentBannerAdNetwork = 0;
                    chooseAndDisplayInlineBanner();
                    bannerClosed = false;
                }


        } else {
            Log.e("testads", "NO ADS SETTING DATA");
            // Every network has been tried. Back-dating by a day lets the next displayFullScreenAd
            // call start a new round immediately.
            lastTimeInterstitial = new Date(System.currentTimeMillis() - (1000*60*60*24)); // ustawiamy dzien wstecz zeby sie znowu pokazala ogloszeniowka
        }
    }


    AdColonyAdViewListener adColonyInlineBannerListener = new AdColonyAdViewListener() {
        @Override
        public void onRequestFilled(AdColonyAdView ad) {
            // Ad passed in is a reference to the loaded ad (AdColonyAdView).
            Log.e("testad","ADCOLONY Inline Banner load succesfull.");

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            sdkXInlineBannerLayout.setLayoutParams(params);

            sdkXInlineBannerLayout.removeAllViews();
            sdkXInlineBannerLayout.addView(ad);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            // Ad request was not filled
            Log.e("testad", "ADCOLONY Banner Inline load failed");
            // Falls through to the next banner network. The index was already advanced when this
            // request was made.
            chooseAndDisplayInlineBanner();

            super.onRequestNotFilled(zone);
        }
    };

    RelativeLayout sdkXInlineBannerLayout;

    /**
     * The banner waterfall follows the same pattern as interstitials. When every network has
     * failed, the index is reset but no retry is made until refreshBanner or an interstitial
     * attempt restarts it.
     */
    private void chooseAndDisplayInlineBanner() {
        if (currentBannerAdNetwork < BANNERS_NETWORK_COUNT) {

            switch (BANNERS_NETWORK_FLOW.get(currentBannerAdNetwork++)) {
                case AdUtil.STARTAPP:
                    displayInlineBannerStartApp();
                    break;
                case AdUtil.ADCOLONY:
                    displayInlineBannerAdColony();
                    break;
                case AdUtil.CLOUDMOBI:
                    displayInlineCloudmobiBanner();
                    break;
            }
        } else {
            currentBannerAdNetwork = 0;
        }
    }

    /**
     * A request that throws synchronously moves straight to the next network. An asynchronous
     * failure arrives through startAppAdEventListener instead.
     */
    public void displayStartAppFullScreen() {
        try {
            Log.e("testad", "Loading StartApp FullScreen AD");
            startAppAd.loadAd(startAppAdEventListener);

        }catch (Exception ex) {

            // w sytuacji bledu probujemy kolejna siec
            chooseAndDisplayInterstitial();
        }
    }

    public void displayAdColonyInterstitial() {
        try{
            Log.e("testad", "Loading AdColony FullScreen AD");
            AdColony.requestInterstitial(AD_COLONY_INTERSTITIAL_ID, adColonyFullScreennListener);


        } catch (Exception ex) {
            chooseAndDisplayInterstitial(); // moze kolejna sie zaladuje ? :O
        }

    }

    public void displayCloudmobiInterstitial() {
        try{
            Log.e("testad", "Loading CloudMobi FullScreen AD");
            ZcoupSDK.preloadInterstitialAd(activity, CLOUDMOBI_INTERSTITIAL_ID, new CloudMobiInterstitialListener());
        }catch (Exception ex) {
            // w sytuacji bledu probujemy kolejna siec
            chooseAndDisplayInterstitial();
        }
    }

    public void displayInlineCloudmobiBanner() {
        Log.e("test", "Loading Cloudmobi Banner");
        ZcoupSDK.getBannerAd(activity, CLOUDMOBI_BANNER_ID, AdSize.AD_SIZE_320X50,  new CloudmobiBannerListener());
    }

    public void displayInlineBannerStartApp() {

         startAppBanner.setBannerListener(new StartAppInlineBannerListener());
        // Size is given in dp, matching the 320x50 size used for the CloudMobi banner.
        startAppBanner.loadAd(320, 50);
    }

    public void displayInlineBannerAdColony() {
        AdColony.requestAdView(AD_COLONY_BANNER_ID,  adColonyInlineBannerListener, AdColonyAdSize.BANNER);
    }


    class StartAppAdEventListener implements com.startapp.sdk.adsbase.adlisteners.AdEventListener {
        @Override
        public void onReceiveAd(Ad ad) {

            // A received ad is shown only if the SDK reports it ready; otherwise the next network
            // is tried.
            if (startAppAd != null) {
                if (startAppAd.isReady()) {
                    Log.e("testad", "loading StartApp FullScreen Ad successfull. Showing AD");
                    startAppAd.showAd(startAppListener); // show the ad
                    // Each listener resets the timestamp on show, click and close, so the delay
                    // counts from the latest interaction. For example, a close at time t blocks
                    // the next interstitial until t + 40 s.
                    lastTimeInterstitial = new Date();
                } else {
                    // probowac kolejna siec bo ta nie sprawdza sie gdy jest pusta
                    chooseAndDisplayInterstitial();
                }
            } else {
                // probowac kolejna siec bo ta nie sprawdza sie gdy jest null
                chooseAndDisplayInterstitial();
            }
        }

        @Override
        public void onFailedToReceiveAd(Ad ad) {
            // probowa kolejna siec reklamowa
            Log.e("testad", "startApp AD not loaded (onFailedToReceivedAd) => try to run next network");
            chooseAndDisplayInterstitial();
        }
    };

    class StartAppInlineBannerListener implements BannerListener {

        @Override
        public void onReceiveAd(View banner) {
            Log.e("testad","STARTAPP Inline Banner load succesfull.");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            sdkXInlineBannerLayout.setLayoutParams(params);
            sdkXInlineBannerLayout.removeAllViews();
            // Adds the controller's startAppBanner field, so it must still be the view that loadAd
            // was called on.
            sdkXInlineBannerLayout.addView(startAppBanner);
        }

        @Override
        public void onFailedToReceiveAd(View banner) {
            Log.e("testad", "STARTAPP Inline Banner load Failed.");
            chooseAndDisplayInlineBanner();
        }

        @Override
        public void onImpression(View view) {

        }

        @Override
        public void onClick(View view) {

        }
    }

    class AdColonyFullScreenListener extends AdColonyInterstitialListener {
        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            Log.e("testads", "ADCOLONY Interstitial Loaded Successful");
            ad.show();

            lastTimeInterstitial = new Date();
        }

        @Override
        public void onRequestNotFilled(com.adcolony.sdk.AdColonyZone zone) {
            Log.e("testads", "AdColony Failed");

            // The next network is requested before the superclass handler runs.
            chooseAndDisplayInterstitial();

            super.onRequestNotFilled(zone);
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            lastTimeInterstitial = new Date();
            super.onOpened(ad);
        }

        @Override
        public void onClicked(AdColonyInterstitial ad) {
            lastTimeInterstitial = new Date();
            super.onClicked(ad);
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            lastTimeInterstitial = new Date();
            super.onClosed(ad);
        }
    }

    class StartAppListener implements AdDisplayListener {

        @Override
        public void adHidden(Ad ad) {
            lastTimeInterstitial = new Date();
            Log.e("testad", "startApp adHidden");
        }

        @Override
        public void adDisplayed(Ad ad) {
            Log.e("testad", "show Ad StartApp");
            lastTimeInterstitial = new Date();
        }

        @Override
        public void adClicked(Ad ad) {
            lastTimeInterstitial = new Date();
            Log.e("testad", "startApp adClicked");
        }

        @Override
        public void adNotDisplayed(Ad ad) {
            Log.e("testad", "startApp AD not displayed => try to run next network");
            chooseAndDisplayInterstitial();
        }
    }

    class CloudMobiInterstitialListener extends AdEventListener {

        @Override
        public void onReceiveAdSucceed(ZCNative zcNative) {
            // Shown only when the native object is loaded and the SDK confirms an interstitial is
            // available; otherwise the next network is tried.
            if (zcNative != null && zcNative.isLoaded()) {
                Log.e("testad", "loading cloudmobi FullScreen Ad successfull. Showing AD");
                if (ZcoupSDK.isInterstitialAvailable(zcNative)) {
                    ZcoupSDK.showInterstitialAd(zcNative);
                    lastTimeInterstitial = new Date();
                } else {
                    chooseAndDisplayInterstitial();
                }
            } else {
                chooseAndDisplayInterstitial();
            }

        }

        @Override
        public void onAdClicked(ZCNative zcNative) {
            lastTimeInterstitial = new Date();
        }

        @Override
        public void onAdClosed(ZCNative zcNative) {
            lastTimeInterstitial = new Date();
        }

        @Override
        public void onReceiveAdVoSucceed(AdsVO adsVO) {

        }

        @Override
        public void onLandPageShown(ZCNative zcNative) {

        }

        @Override
        public void onReceiveAdFailed(ZCNative zcNative) {
            Log.e("testad", "cloudMobi AD not displayed => try to run next network "+zcNative.getErrorsMsg());
            chooseAndDisplayInterstitial();
        }
    }

    class CloudmobiBannerListener extends AdEventListener {
        @Override
        public void onReceiveAdSucceed(ZCNative zcNative) {
            if (zcNative != null) {

                // 50 dp converted to pixels. For example, at density 2.75 this is 137.5, which
                // rounds to 138 px.
                int bannerHeightDp = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        bannerHeightDp);
                sdkXInlineBannerLayout.setLayoutParams(params);

                sdkXInlineBannerLayout.removeAllViews();
                sdkXInlineBannerLayout.addView(zcNative);
            } else {
                chooseAndDisplayInlineBanner();
            }
        }

        @Override
        public void onAdClicked(ZCNative zcNative) {

        }

        @Override
        public void onAdClosed(ZCNative zcNative) {

        }

        @Override
        public void onReceiveAdVoSucceed(AdsVO adsVO) {

        }

        @Override
        public void onLandPageShown(ZCNative zcNative) {

        }

        @Override
        public void onReceiveAdFailed(ZCNative zcNative) {
            Log.e("testad", "CLOUDMOBI Inline Banner load failed - "+zcNative.getErrorsMsg());
            chooseAndDisplayInlineBanner();
        }
    }

}
