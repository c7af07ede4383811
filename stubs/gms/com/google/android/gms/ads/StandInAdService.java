package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.IntConsumer;

/**
 * Stand-in for the ad service behind Google Mobile Ads, which is not served here. It answers each
 * request later on the main looper, from the request and the device, and shows a full-screen ad
 * as a plain dialog.
 */
public final class StandInAdService {
    /** The answer of a filled request. */
    public static final int FILLED = -1;

    private static final Queue<Integer> nextAnswers = new ArrayDeque<>();

    private StandInAdService() {}

    /** For tests only: the next {@code count} requests answer {@code errorCode}. */
    public static void answerNextRequests(int errorCode, int count) {
        nextAnswers.clear();
        for (int i = 0; i < count; i++) {
            nextAnswers.add(errorCode);
        }
    }

    /** Answers a request for the unit id on the main looper: FILLED or an error code. */
    public static void request(Context context, String adUnitId, IntConsumer answer) {
        int code = FILLED;
        if (adUnitId == null || adUnitId.isEmpty()) {
            code = AdRequest.ERROR_CODE_INVALID_REQUEST;
        } else if (!isOnline(context)) {
            code = AdRequest.ERROR_CODE_NETWORK_ERROR;
        } else if (!nextAnswers.isEmpty()) {
            code = nextAnswers.poll();
        }
        final int result = code;
        new Handler(Looper.getMainLooper()).post(() -> answer.accept(result));
    }

    /** Puts up a full-screen placeholder ad; a tap on it is a click, dismissing it closes it. */
    public static void showFullScreen(Context context, Runnable shown, Runnable clicked,
                                      Runnable dismissed) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        TextView ad = new TextView(context);
        ad.setText("Test Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x3f, 0x51, 0xb5));
        ad.setOnClickListener(v -> clicked.run());
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> dismissed.run());
        dialog.show();
        shown.run();
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
