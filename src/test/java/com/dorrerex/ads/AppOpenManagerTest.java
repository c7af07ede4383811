/*
 * Robolectric tests of AppOpenManager's launch flow, run inside a host app that registers a
 * listener at startup and records each callback as a string in a static list. Each test moves one
 * activity through its lifecycle, idles the main looper explicitly and then compares the recorded
 * events. tearDown resets the process-wide manager by reflection, so each test's app starts with a
 * fresh manager. The cases cover showing and fetching the next ad, an offline load failure, no
 * activity to show in, and an earlier activity finishing while another stays visible.
 */
package com.dorrerex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppOpenManagerTest.App.class)
public class AppOpenManagerTest {

    /** An app that shows the app-open ad from its launch, as the README tells. */
    public static class App extends AdsTestApplication {
        /**
         * Static because Robolectric, not the test, creates the app object; the tests read the
         * record through App.events.
         */
        static final List<String> events = new ArrayList<>();

        @Override
        public void onCreate() {
            super.onCreate();
            // The static list outlives each test's app instance, so without this one test's events
            // would show up in the next test's assertions.
            events.clear();
            // Registering in onCreate puts the listener in place before the first activity of any
            // test starts.
            AppOpenManager.getInstance(this).showFromLaunch(new AppOpenManager.CustomAdOpenListener() {
                @Override
                public void onAdDismissed() {
                    events.add("dismissed");
                }

                @Override
                public void onAdFailedToShow(AdError adError) {
                    events.add("failedToShow");
                }

                @Override
                public void onAdShowed() {
                    events.add("showed");
                }

                @Override
                public void onAdLoaded(AppOpenAd appOpenAd) {
                    events.add("loaded");
                }

                @Override
                public void onAdLoadFailed(LoadAdError loadAdError) {
                    events.add("loadFailed " + loadAdError.getCode());
                }
            });
        }
    }

    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        // Starts ProcessLifecycleOwner, whose process-level foreground and background events the
        // activity lifecycle in each test then drives.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        controller = Robolectric.buildActivity(Activity.class);
    }

    @After
    public void tearDown() throws Exception {
        // Each test is a new process: the activity goes, and the process-wide singletons with it.
        if (!controller.get().isDestroyed()) {
            // Two of the tests destroy their activity themselves; the guard keeps them from being
            // destroyed a second time.
            controller.pause().stop().destroy();
        }
        // Idling a full second lets ProcessLifecycleOwner dispatch the pause and stop events it
        // posts with a delay after the last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Unregisters the current manager from the process lifecycle before its static field is
        // cleared, so the next test's manager is the only observer left.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(manager());
        // Clears the private singleton by reflection; the field name must stay sInstance or every
        // test fails here.
        Field instance = AppOpenManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static AppOpenManager manager() {
        return AppOpenManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launchShowsTheLoadedAdAndFetchesTheNextAfterDismissal() {
        controller.setup();
        // Runs the callbacks queued during setup, so the load and the show have both happened
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "showed"), App.events);

        // Dismissing the shown dialog ends the ad; the manager is then expected to have the next
        // ad ready, which isAdAvailable checks.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("loaded", "showed", "dismissed"), App.events);
        assertTrue(manager().isAdAvailable());

        // Back in the foreground within 15 s: the fetched ad waits.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Still only the launch dialog: the return to the foreground did not show the ad that was
        // fetched.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void loadFailureIsReportedOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device reads as offline for the whole test.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A single entry with code 2, the Mobile Ads network-error code: the later return to the
        // foreground neither shows an ad nor reports a second failure.
        assertEquals(Arrays.asList("loadFailed 2"), App.events);
    }

    @Test
    public void noCurrentActivityFailsToShow() {
        // Created and started but never resumed, then destroyed before the looper runs, so when
        // the queued callbacks run no activity is left to show in.
        controller.create().start();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The ad still loads, but showing it fails for want of an activity.
        assertEquals(Arrays.asList("loaded", "failedToShow"), App.events);
    }

    @Test
    public void anEarlierActivityFinishingLeavesTheVisibleOneToShowIn() {
        controller.create().start();
        // The second activity starts before the first is destroyed, so it is the one left visible.
        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).create().start();
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The ad shows in next, so destroying the earlier activity must not leave the manager
        // without a current activity.
        assertEquals(Arrays.asList("loaded", "showed"), App.events);
        // Destroyed here because tearDown only handles controller.
        next.stop().destroy();
    }
}
