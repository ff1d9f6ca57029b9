/*
 * Robolectric tests of ad timing through MainActivity, using the Host helpers. The first test
 * covers the interstitial waterfall and the minimum gap between rounds. The second covers the
 * inline banner, which stays across tab switches until its refresh delay has passed.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {

    @Test
    public void interstitialWaterfallTriesEveryNetworkThenKeepsTheDelay() throws Exception {
        MainActivity activity = Host.startMain();
        // The waterfall order the first test depends on.
        assertEquals(Arrays.asList(AdUtil.ADCOLONY, AdUtil.CLOUDMOBI, AdUtil.STARTAPP), AdController.NETWORK_FLOW);

        activity.displayInterstitial();
        // Runs the callbacks the ad round posted before checking.
        shadowOf(Looper.getMainLooper()).idle();
        // None of the three networks fills, so the round ends back-dated a day for the next try.
        assertTrue(AdController.lastTimeInterstitial.getTime() < System.currentTimeMillis() - 23 * 3600 * 1000L);

        // Five seconds short of the gap, so a new round must not start.
        Date recent = new Date(System.currentTimeMillis() - (AdController.DELAY_BETWENN_ADS_SECONDS - 5) * 1000L);
        AdController.lastTimeInterstitial = recent;
        activity.displayInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // Same object: no round ran, so the timestamp was not replaced.
        assertSame(recent, AdController.lastTimeInterstitial);
    }

    @Test
    public void bannerComesFromTheCountrysFirstNetworkAndIsRefreshedAfterTheDelay() throws Exception {
        Host.prepareDevice();
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Set after prepareDevice and before launch, so the banner is picked for the country "qa".
        shadowOf(telephony).setSimCountryIso("qa");
        MainActivity activity = Host.launch();
        RelativeLayout slot = activity.findViewById(R.id.inlineBannerLayout);
        View banner = slot.getChildAt(0);
        assertEquals("Ad: StartApp", ((TextView) banner).getText().toString());

        activity.findViewById(R.id.downloads_tab_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Before the refresh delay, a tab switch keeps the same banner view.
        assertSame(banner, slot.getChildAt(0));

        // One second past the refresh delay, so the next tab switch replaces the banner.
        AdController.lastTimeBannerRefresh = new Date(System.currentTimeMillis() - (AdController.DELAY_BANNER_REFRESH + 1) * 1000L);
        activity.findViewById(R.id.search_tab_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one child: the new banner replaces the old one rather than being added beside
        // it.
        assertEquals(1, slot.getChildCount());
        assertNotSame(banner, slot.getChildAt(0));
        assertEquals("Ad: StartApp", ((TextView) slot.getChildAt(0)).getText().toString());
    }
}
