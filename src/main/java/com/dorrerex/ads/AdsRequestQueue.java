/*
 * Keeps one Volley RequestQueue per process: getInstance builds it on the first call, later calls
 * return that same object, and addToRequestQueue passes each request straight into it.
 */
package com.dorrerex.ads;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley RequestQueue.
 */
public class AdsRequestQueue {

    private static AdsRequestQueue sInstance;
    private final RequestQueue mRequestQueue;

    private AdsRequestQueue(Context context) {
        // The application context keeps the queue from holding an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first calls at once still build a single queue; the context given on any
     * later call is ignored.
     */
    public static synchronized AdsRequestQueue getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdsRequestQueue(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
