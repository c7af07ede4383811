package com.dorrerex.tools.appresources;

import android.content.Context;

/**
 * Reads the app's resources by name, so that an app can give values the library doesn't declare.
 */
public class AppResources {

    private static AppResources sInstance;
    private final Context mContext;

    private AppResources(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The first caller's context fixes the package whose resources are read.
     */
    public static synchronized AppResources getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppResources(context);
        }
        return sInstance;
    }

    /**
     * @return the app's string resource of that name, "" where there is none
     */
    public String getValueFromAndroid(String name) {
        // getIdentifier returns 0 when the app declares no string of that name.
        int id = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
        // An empty string is also what a declared but empty resource returns, so the two can't be
        // told apart.
        return id == 0 ? "" : mContext.getString(id);
    }
}
