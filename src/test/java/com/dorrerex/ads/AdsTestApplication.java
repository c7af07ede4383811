package com.dorrerex.ads;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

/**
 * The tests' host app: it initializes the Facebook SDK as an app does, with the SDK's app-events
 * debug log on so that tests can read the logged events.
 */
public class AdsTestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The app id and client token must be set before sdkInitialize, which reads them.
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("test-client-token");
        FacebookSdk.sdkInitialize(this);
        // Debug mode and APP_EVENTS logging make the SDK write each app event to the log, where
        // ShadowLog can read it.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }
}
