/*
 * Checks what reaches the Facebook App Events logger by reading the debug log the SDK writes under
 * the FacebookSDK.AppEvents tag. One test drives Interstitial online with a no-fill answer and
 * then offline, and looks for each event's logged JSON. The other passes logAd an ad type it
 * doesn't map.
 */
package com.dorrerex.analytics;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garlevex.util.Interstitial;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAnalyticsTest {

    /** What the Facebook SDK's app-events debug log says it created. */
    private static String appEvents() {
        StringBuilder events = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            // One entry per line; the assertions search the joined text, so neither entry order
            // nor what else the SDK logs affects them.
            events.append(item.msg).append('\n');
        }
        return events.toString();
    }

    @Test
    public void interstitialEventsReachAppEventsLogger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first interstitial's request gets no fill, which should produce a Requested and then
        // a Failed event.
        StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NO_FILL, 1);
        new Interstitial(activity, "/6499/example/interstitial").displayInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The second interstitial runs offline, which logs its own named event instead of an Ad
        // event.
        shadowOf(cm).setActiveNetworkInfo(null);
        new Interstitial(activity, "/6499/example/interstitial").displayInterstitial();

        String events = appEvents();
        assertTrue(events, events.contains("\"_eventName\":\"Ad\""));
        assertTrue(events, events.contains("\"Status\":\"Requested\",\"Type\":\"Interstitial\",\"Screen\":\"\""));
        // The Failed event also carries Reason, which logAdError adds after the shared keys.
        assertTrue(events, events.contains("\"Status\":\"Failed\",\"Type\":\"Interstitial\",\"Screen\":\"\",\"Reason\":\"No fill\""));
        assertTrue(events, events.contains("\"_eventName\":\"ad_offline_request_interstitial\""));
    }

    @Test
    public void unknownAdTypeIsRejected() {
        FacebookAnalytics analytics = FacebookAnalytics.getInstance(
                Robolectric.buildActivity(Activity.class).setup().get());
        // 2004 isn't a case in adParams, so logAd throws before anything is logged.
        assertThrows(SalemAnalyticsParamException.class, () -> analytics.logAd(2004, "Home", "Requested"));
    }
}
