/*
 * Robolectric tests of SalemAdsView as an app's layout inflates it, with unit id, size, screen
 * name and whether local ads are allowed given as attributes. Each test runs a LocalAdsServer on
 * port 8765 for the local-ads list and images, and sets the next Mobile Ads answers through
 * StandInAdService. Each then checks which child the view shows: child 0, the container holding
 * the PublisherAdView, or child 1, an ImageView for a server or bundled local ad. The server's
 * request log shows what the view fetched, which tells the online, offline, fallback and
 * empty-unit paths apart.
 */
package com.dorrerex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAdService;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import server.LocalAdsServer;

@RunWith(RobolectricTestRunner.class)
public class SalemAdsViewTest {

    private LocalAdsServer server;
    private Activity activity;
    private int loaded;

    @Before
    public void setUp() throws Exception {
        // Started for each test and stopped in tearDown, so each test's requests() log starts
        // empty and the port is free again.
        server = new LocalAdsServer(8765);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A count of 0 queues no failing answers, so ad requests load unless a test queues some.
        StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NO_FILL, 0);
        // The local-ads query carries the default locale's country, and a test may change that
        // locale for the whole JVM, so it is reset to US here to give "country=US".
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The view as an app's layout inflates it. */
    private SalemAdsView inflate(String adUnitId, String adSize, boolean allowLocalAds) {
        // Attribute values are given as strings, as an XML layout would give them.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adUnitId, adUnitId)
                .addAttribute(R.attr.screenName, "Home")
                .addAttribute(R.attr.allowLocalAds, String.valueOf(allowLocalAds));
        // A null size leaves the attribute out, to test the view's default size.
        if (adSize != null) {
            attrs.addAttribute(R.attr.adSize, adSize);
        }
        SalemAdsView view = new SalemAdsView(activity, attrs.build());
        // Only onAdLoaded is counted; the tests check children and server requests instead of the
        // other callbacks.
        view.setSalemAdListener(new SalemAdsView.SalemAdListener() {
            @Override public void onAdLoaded() { loaded++; }
            @Override public void onAdNotLoaded() {}
            @Override public void onAdClicked() {}
            @Override public void onAdImpression() {}
            @Override public void onAdFailedToLoad(int errorCode) {}
            @Override public void onAdOpened() {}
            @Override public void onAdClosed() {}
            @Override public void onAdLeftApplication() {}
        });
        return view;
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper each round, because
     * the local-ads fetch goes over a real socket off the main thread and reaches the view only
     * when the looper runs; the final assert fails the test if the condition never held.
     */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static PublisherAdView adView(SalemAdsView view) {
        // Depends on the layout the view builds: its first child is a LinearLayout whose first
        // child is the PublisherAdView.
        return (PublisherAdView) ((LinearLayout) view.getChildAt(0)).getChildAt(0);
    }

    private void assertBundledDefaultShown(SalemAdsView view, int widthDimen, int width, int height)
            throws InterruptedException {
        ImageView image = (ImageView) view.getChildAt(1);
        idleUntil(() -> image.getDrawable() != null);
        // A drawable of the expected size, laid out at the dimension's width, shows the bundled
        // image for that ad size was chosen.
        assertEquals(width, image.getDrawable().getIntrinsicWidth());
        assertEquals(height, image.getDrawable().getIntrinsicHeight());
        assertEquals(activity.getResources().getDimensionPixelSize(widthDimen),
                image.getLayoutParams().width);
        // The bundled default takes no clicks, unlike the server ad in
        // failedRequestShowsLocalAdOfHighestPriority.
        assertFalse(image.hasOnClickListeners());
        assertEquals(View.GONE, adView(view).getVisibility());
    }

    @Test
    public void onlineBannerLoadsPublisherAd() {
        SalemAdsView view = inflate("/6499/example/banner", "MEDIUM_RECTANGLE", false);
        PublisherAdView ad = adView(view);
        // The unit id and MEDIUM_RECTANGLE reach the PublisherAdView as given, MEDIUM_RECTANGLE as
        // a 300x250 AdSize.
        assertEquals("/6499/example/banner", ad.getAdUnitId());
        assertEquals(300, ad.getAdSize().getWidth());
        assertEquals(250, ad.getAdSize().getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // One load, from the request the view made when it was built.
        assertEquals(1, loaded);

        // resume requests again; a paused view holds its answer until resumed.
        view.resume();
        view.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded);
        view.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // 3, not 2: the answer held during the pause arrives on this resume, and this resume's own
        // request loads as well.
        assertEquals(3, loaded);

        view.destroy();
        view.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After destroy, resume makes no request, so the count stays at 3.
        assertEquals(3, loaded);
    }

    @Test
    public void offlineBannerShowsBundledDefault() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the view treats the device as offline from the start.
        shadowOf(cm).setActiveNetworkInfo(null);
        SalemAdsView view = inflate("/6499/example/banner", "MEDIUM_RECTANGLE", true);
        assertBundledDefaultShown(view, R.dimen.ads_medium_rectangle_width, 300, 250);
        // A layout without adSize gets the banner.
        assertBundledDefaultShown(inflate("/6499/example/banner", null, true), R.dimen.ads_banner_width, 320, 50);
        // Offline, the local-ads server is never asked, not even for the list; both views go
        // straight to the bundled image.
        assertEquals(Collections.emptyList(), server.requests());
    }

    @Test
    public void failedRequestShowsLocalAdOfHighestPriority() throws Exception {
        // One failing answer: the banner request gets no fill, which sends the view to the local
        // ads.
        StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NO_FILL, 1);
        SalemAdsView view = inflate("/6499/example/banner", "BANNER", true);
        ImageView image = (ImageView) view.getChildAt(1);
        idleUntil(() -> image.getDrawable() != null);
        // The list is fetched once with country and platform, then only the one chosen image,
        // 320x50 to match BANNER.
        assertEquals(Arrays.asList("/ads?country=US&platform=android", "/images/ad_320x50.png"),
                server.requests());
        // The banner's container is gone, since its request failed.
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());

        image.performClick();
        // A click on the local ad starts an ACTION_VIEW intent for its click URL from the hosting
        // activity.
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("https://example.com/banner", click.getDataString());
    }

    @Test
    public void noFittingLocalAdShowsBundledDefault() throws Exception {
        // FR lists only inactive, not yet started and wrongly sized ads; DE none.
        for (String country : new String[] {"FR", "DE"}) {
            // A locale with only a country set, since the country is what the query carries.
            Locale.setDefault(new Locale("", country));
            // Queued again for each inflate, because each view's banner request uses up one
            // failing answer.
            StandInAdService.answerNextRequests(AdRequest.ERROR_CODE_NO_FILL, 1);
            assertBundledDefaultShown(inflate("/6499/example/banner", "BANNER", true),
                    R.dimen.ads_banner_width, 320, 50);
        }
        // One list request per country and no image request: neither list had a fitting ad, so the
        // bundled image came from resources.
        assertEquals(Arrays.asList("/ads?country=FR&platform=android", "/ads?country=DE&platform=android"),
                server.requests());
    }

    @Test
    public void emptyUnitIdWithoutLocalAdsFetchesNothing() {
        SalemAdsView view = inflate("", "BANNER", false);
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in answers invalid request: the banner's container goes and nothing is fetched.
        assertEquals(0, loaded);
        // The container is gone and the server log is empty: with local ads off, a failed banner
        // makes no fallback request.
        assertEquals(View.GONE, view.getChildAt(0).getVisibility());
        assertEquals(Collections.emptyList(), server.requests());
    }
}
