/*
 * Robolectric tests of Interstitial and AdsActivity, with Mobile Ads answers set through
 * StandInAdService. setUp fixes the device clock and builds a host activity. recorded wraps an
 * Interstitial whose listener appends each callback to events, so a test compares the callbacks in
 * order as a list. The display-rule test writes times straight into Preferences under the keys
 * Interstitial reads, which ties it to those exact key strings.
 */
package com.garlevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.dorrerex.ads.AdsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /** The device's clock, in seconds: Robolectric's starts at 1970. */
    private static final long NOW = 1_800_000_000L;

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // A fixed clock lets the stored display and installation times be written relative to NOW;
        // setCurrentTimeMillis takes milliseconds, hence the factor 1000.
        SystemClock.setCurrentTimeMillis(NOW * 1000);
        // No queued failures by default, so requests load unless a test asks otherwise.
        StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NO_FILL, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdsActivity startAdsActivity(String adUnit) {
        Intent intent = new Intent(activity, AdsActivity.class);
        // A null adUnit leaves the extra out, so the missing extra can be tested apart from an
        // empty one.
        if (adUnit != null) {
            intent.putExtra(AdsActivity.AD_UNIT_EXTRA, adUnit);
        }
        return Robolectric.buildActivity(AdsActivity.class, intent).setup().get();
    }

    private Interstitial recorded(String unitId) {
        Interstitial interstitial = new Interstitial(activity, unitId);
        interstitial.setListener(new Interstitial.InterstitialListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
            @Override public void onAdOpened() { events.add("opened"); }
            @Override public void onAdClosed() { events.add("closed"); }
            @Override public void onAdLeftApplication() { events.add("left"); }
            @Override public void onAdNotLoaded() { events.add("notLoaded"); }
            @Override public void onAdImpression() { events.add("impression"); }
            @Override public void onAdClicked() { events.add("clicked"); }
        });
        return interstitial;
    }

    @Test
    public void adsActivityShowsTheAdAndFinishesWhenItCloses() {
        AdsActivity ads = startAdsActivity("/6499/example/interstitial");
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        // After idling, the loaded ad is showing as a dialog while AdsActivity stays open.
        assertTrue(ad.isShowing());
        assertFalse(ads.isFinishing());

        ad.dismiss();
        idle();
        assertTrue(ads.isFinishing());
        // A fresh Interstitial reports unavailable after this display, so the rule is kept in
        // stored state rather than per object.
        assertFalse(new Interstitial(activity, "").isAvalilableToDisplay());
    }

    @Test
    public void adsActivityFinishesWithoutAnAd() {
        assertTrue(startAdsActivity(null).isFinishing());
        assertTrue(startAdsActivity("").isFinishing());

        StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NO_FILL, 1);
        // A missing unit, an empty one and a no-fill answer each leave the activity finishing by
        // the end of setup.
        assertTrue(startAdsActivity("/6499/example/interstitial").isFinishing());
    }

    @Test
    public void onlineTheDefaultUnitIsShownAsSoonAsLoaded() {
        // An empty id uses the default unit and, online, loads and shows at once.
        recorded("").displayInterstitial();
        idle();
        // The listener sees opened and impression before loaded, not after.
        assertEquals(Arrays.asList("opened", "impression", "loaded"), events);

        Dialog ad = ShadowDialog.getLatestDialog();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ad.dismiss();
        idle();
        assertEquals(Arrays.asList("opened", "impression", "loaded", "clicked", "left", "closed"), events);
    }

    @Test
    public void networkErrorsAreRetriedTwice() {
        // Two network errors and then success: two retries are enough, so the ad loads and shows.
        StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NETWORK_ERROR, 2);
        recorded("/6499/example/interstitial").displayInterstitial();
        idle();
        assertEquals(Arrays.asList("opened", "impression", "loaded"), events);

        events.clear();
        StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NETWORK_ERROR, 3);
        recorded("/6499/example/interstitial").displayInterstitial();
        idle();
        // With three errors the retries run out, and the error code 2 reaches onAdFailedToLoad
        // once, with nothing opened.
        assertEquals(Arrays.asList("failed 2"), events);
    }

    @Test
    public void offlineNoRequestIsMade() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        recorded("/6499/example/interstitial").displayInterstitial();
        idle();
        // Offline, the listener gets only onAdNotLoaded, and no dialog is shown.
        assertEquals(Arrays.asList("notLoaded"), events);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void displayRulesAreKeptPerDisplayOrder() {
        Interstitial main = new Interstitial(activity, "", Interstitial.INTERSTITIAL_MAIN_AD);
        Interstitial secondary = new Interstitial(activity, "", Interstitial.INTERSTITIAL_SECONDARY_AD);
        // Main and secondary keep separate stored times: main passes once and then fails within 12
        // hours, while secondary still passes.
        assertTrue(main.isAvalilableToDisplay(12));
        assertFalse(main.isAvalilableToDisplay(12));
        assertTrue(secondary.isAvalilableToDisplay(12));

        // A display 13 hours ago allows a 12-hour rule, not a 24-hour one.
        Preferences.saveLong(activity, "GARLEVEX_BIBLE_KJV_Interstitial_display_time_0", NOW - 13 * 3600);
        // The raw key reaches the same stored time main reads, so a change to that key string
        // breaks these checks.
        assertFalse(main.isAvalilableToDisplay(24));
        assertTrue(main.isAvalilableToDisplay(12));

        // isInterstitialEnable(0) is false in this state, with no installation time stored.
        assertFalse(main.isInterstitialEnable(0));
        Preferences.saveLong(activity, "GARLEVEX_BIBLE_KJV_InterstitialInterstitial_installation_time_0", NOW - 25 * 3600);
        // An installation 25 hours before NOW enables the every-24-hours mode, since 25 is past
        // 24.
        assertTrue(main.isInterstitialEnable(Interstitial.INTERSTITIAL_DISPLAY_EVERY_TWENTY_FOUR_HOURS));

        // Each call raises a stored counter and returns it, 1 then 2; resetActivityCount clears
        // it, so the next call gives 1 again.
        assertEquals(1, Interstitial.activityCount(activity));
        assertEquals(2, Interstitial.activityCount(activity));
        Interstitial.resetActivityCount(activity);
        assertEquals(1, Interstitial.activityCount(activity));
    }
}
