/*
 * A banner view that shows a Google Publisher ad and falls back to a local image ad when that
 * fails. The constructor reads the XML attributes and inflates a layout: its first child holds a
 * PublisherAdView created in code, and its second child is an ImageView for local ads. setupAds
 * then either shows a bundled drawable when offline, or attaches a listener and requests a network
 * ad. When the network ad fails and local ads are allowed, a JSON list of ads is fetched with
 * Volley and the first usable one is drawn with Glide; every failure along that path ends at the
 * bundled drawable. The host is expected to forward pause, resume and destroy, and each resume
 * sends a new ad request.
 */
package com.dorrerex.ads;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dorrerex.ads.model.LocalAd;
import com.dorrerex.analytics.FacebookAnalytics;
import com.dorrerex.analytics.SalemAnalyticsParamException;
import com.dorrerex.tools.ads.CustomAdListener;
import com.dorrerex.tools.ads.CustomIAdListener;
import com.dorrerex.tools.appresources.AppResources;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Analytics events go through FacebookAnalytics: the logAd or logAdError calls for the network ad,
 * and sendEvent for the local image.
 */
public class SalemAdsView extends LinearLayout {

    private static final String TAG = "ADS_TRIGGER";
    private static final String CACHED_AD = "local_ad_cached";

    /**
     * Created in the constructor and added to mLayout, not to this view directly; it is set to
     * GONE whenever a local ad is shown.
     */
    private PublisherAdView mAdView;
    private Context mContext;
    private LinearLayout mLayout;
    /**
     * Second child of the inflated layout; hidden until setupLocalAd makes it visible.
     */
    private ImageView mImage;
    /**
     * Package-private; of its callbacks, only onAdLoaded is forwarded by the code here.
     */
    SalemAdListener mListener;

    /**
     * "MEDIUM_RECTANGLE" (any case) selects 300x250 and anything else selects 320x50 for the
     * network ad. The local-ad size checks match "BANNER" explicitly instead.
     */
    private String mAdSize;
    private String mAdUnitId;
    private String mScreenName;
    private FacebookAnalytics mAnalytics;
    /**
     * Computed once from mAdSize in the constructor and passed to every logAd and logAdError call.
     */
    private int mAnalyticsAdSize;
    /**
     * Only gates the remote local-ad fetch in loadLocalAd; the offline path and the fallback paths
     * show the bundled drawable whatever this is.
     */
    private boolean mAllowLocalAds;

    public interface SalemAdListener {
        /**
         * Called when an ad is received.
         */
        void onAdLoaded();

        /**
         * Called when an ad cannot be loaded.
         */
        void onAdNotLoaded();

        /**
         * Called when an ad is clicked.
         */
        void onAdClicked();

        /**
         * Called when an ad is loaded with an impression.
         */
        void onAdImpression();

        /**
         * Called when an ad request failed.
         *
         * @param errorCode error code of the failed request
         */
        void onAdFailedToLoad(int errorCode);

        /**
         * Called when an ad opens an overlay that covers the screen.
         */
        void onAdOpened();

        /**
         * Called when an ad closes the overlay that covers the screen.
         */
        void onAdClosed();

        /**
         * Called when a user is about to leave the application by clicking on the ad.
         */
        void onAdLeftApplication();

    }//End of SalemAdListener

    /**
     * The order matters: attributes are read before getAnalyticsAdSize uses mAdSize, and setupAds
     * runs last because it needs mAdView, mLayout and mImage in place.
     */
    public SalemAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnalytics = FacebookAnalytics.getInstance(context);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SalemAdsView, 0, 0);

        //read the values declared in xml
        mAdUnitId = a.getString(R.styleable.SalemAdsView_adUnitId);
        // adSize is compared with equalsIgnoreCase in several places, so BANNER stands in when the
        // XML leaves it out.
        mAdSize = a.getString(R.styleable.SalemAdsView_adSize) != null ?
                a.getString(R.styleable.SalemAdsView_adSize) : "BANNER";
        // An empty string stands in so that sendEvent and the analytics calls never receive a null
        // screen name.
        mScreenName = a.getString(R.styleable.SalemAdsView_screenName) != null ?
                a.getString(R.styleable.SalemAdsView_screenName) : "";
        mAllowLocalAds = a.getBoolean(R.styleable.SalemAdsView_allowLocalAds, false);
        mAnalyticsAdSize = getAnalyticsAdSize(mAdSize);

        // Every attribute is read before this call, since the TypedArray must not be used after it
        // is recycled.
        a.recycle();

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true the layout's views become this view's children, which is
        // what the getChildAt calls below rely on.
        inflater.inflate(R.layout.view_salem_ads, this, true);
        mLayout = (LinearLayout) getChildAt(0);

        mAdView = new PublisherAdView(context);

        mLayout.addView(mAdView);
        // The index stays 1 because mAdView was added to mLayout, not to this view.
        mImage = (ImageView) getChildAt(1);
        setupAds();
    }//End of Constructor

    /**
     * Set custom ad listener
     *
     * @param listener Listener to handle events
     */
    public void setSalemAdListener(SalemAdListener listener) {
        mListener = listener;
    }

    /**
     * Case is ignored, so "medium_rectangle" gives 2002, while "BANNER" or any other value gives
     * 2001.
     */
    private int getAnalyticsAdSize(String adSize) {
        return adSize.equalsIgnoreCase("MEDIUM_RECTANGLE") ?
                2002 :
                2001;
    }

    private void setupAds() {
        // When offline, the view logs the event and shows the bundled drawable. Size and unit id
        // are never set on mAdView here, which is why setAdRequest fills them in later on resume.
        if (!isConnected()) {
            sendEvent("ad_offline_request_banner");
            loadLocalAdFromResources();
            return;
        }
        CustomIAdListener adListener = new CustomIAdListener() {
            @Override
            public void onAdRequested() {
                if (mAnalytics != null) {

                    try {
                        mAnalytics.logAd(mAnalyticsAdSize, mScreenName,
                                "Requested");
                    } catch (SalemAnalyticsParamException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
                if (mAnalytics != null) {
                    try {
                        mAnalytics.logAd(mAnalyticsAdSize, mScreenName,
                                "Received");
                    } catch (SalemAnalyticsParamException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAdImpression() {
                if (mAnalytics != null) {
                    try {
                        mAnalytics.logAd(mAnalyticsAdSize, mScreenName,
                                "Impression");
                    } catch (SalemAnalyticsParamException e) {
                        e.printStackTrace();
                    }
                }
            }

            // loadLocalAd returns at once unless mAllowLocalAds is set, so without it a failure
            // only logs the error reason.
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadLocalAd();

                try {
                    mAnalytics.logAdError(mAnalyticsAdSize, mScreenName,
                            "Failed",
                            getErrorReason(errorCode));
                } catch (SalemAnalyticsParamException e) {
                    e.printStackTrace();
                }
            }

            // An ad opening its overlay is recorded as a "Clicked" event.
            @Override
            public void onAdOpened() {
                try {
                    mAnalytics.logAd(mAnalyticsAdSize, mScreenName,
                            "Clicked");
                } catch (SalemAnalyticsParamException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdClosed() {
                try {
                    mAnalytics.logAd(mAnalyticsAdSize, mScreenName,
                            "Closed");
                } catch (SalemAnalyticsParamException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLeftApplication() {

            }
        };

        // The callbacks above reach analytics only through this wrapper, which is given mAdView
        // and mLayout along with them.
        CustomAdListener listener = new CustomAdListener(mAdView, mLayout, adListener);
        mAdView.setAdUnitId(mAdUnitId);

        AdSize size;
        // These are the same sizes that setAdRequest forces and that isValidAdSize falls back to.
        if (mAdSize.equalsIgnoreCase("MEDIUM_RECTANGLE")) {
            size = new AdSize(300, 250);
        } else {
            size = new AdSize(320, 50);
        }

        mAdView.setAdSizes(size);

        mAdView.setAdListener(listener);
        setAdRequest();
    }

    /**
     * Shared by setupAds and resume. The size and unit id are only filled in when missing, so a
     * view that started offline still sends a complete request on its first resume.
     */
    private void setAdRequest() {

        if (mAdView.getAdSize() == null) {
            //Force custom sizes
            if (mAdSize.equalsIgnoreCase("MEDIUM_RECTANGLE")) {
                mAdView.setAdSizes(new AdSize(300, 250));
            } else {
                mAdView.setAdSizes(new AdSize(320, 50));
            }
        }

        try {
            // If the SDK rejects the unit id by throwing IllegalStateException, the method returns
            // without requesting an ad.
            if (mAdView.getAdUnitId() == null || (mAdView.getAdUnitId() != null && mAdView.getAdUnitId().isEmpty())) {
                mAdView.setAdUnitId(mAdUnitId);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }

        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        AppResources res = AppResources.getInstance(mContext);
        // When the app resource value is empty the request goes out without a content URL.
        String url = res.getValueFromAndroid("ad_content_mapping");
        if (!url.isEmpty()) {
            builder.setContentUrl(url);
        }
        PublisherAdRequest adRequest = builder.build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Call this method to pause ad actions
     */
    public void pause() {
        mAdView.pause();
    }

    /**
     * Call this method to release all ad resources
     */
    public void destroy() {
        mAdView.destroy();
    }

    /**
     * Resume all ad actions
     */
    public void resume() {
        // Each resume loads a new ad after resuming the view, so returning to a screen refreshes
        // the banner.
        mAdView.resume();
        setAdRequest();
    }

    private void loadLocalAd() {
        if (!mAllowLocalAds) {
            return;
        }
        // The country comes from the default locale, with "US" when it is empty. It becomes the
        // first format argument of ads_local_ad_url and "android" becomes the second; for example,
        // a German locale fills in "DE".
        String country = Locale.getDefault().getCountry();
        //Default value
        if (country == null || country.isEmpty()) {
            country = "US";
        }

        String finalURL = String.format(mContext.getString(R.string.ads_local_ad_url), country, "android");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, finalURL, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        parseAdData(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadLocalAdFromResources();
            }
        });

        // The response goes to parseAdData, and any Volley error falls back to the bundled
        // drawable.
        AdsRequestQueue.getInstance(mContext).addToRequestQueue(request);
        // The "Requested" event is sent when the request is queued, before any response arrives. A
        // network error shows the bundled default.
        sendEvent("Requested");
    }

    /**
     * The ad's size is matched against mAdView's actual size when one is set, otherwise against
     * mAdSize. For example, mAdSize "BANNER" with no view size accepts only a 320x50 ad, and any
     * value other than the two named sizes accepts none.
     */
    private boolean isValidAdSize(LocalAd ad) {
        AdSize size = mAdView.getAdSize();
        if (size != null) {
            return ad.height == size.getHeight() && ad.width == size.getWidth();
        } else {
            return (mAdSize.equalsIgnoreCase("MEDIUM_RECTANGLE") &&
                    ad.width == 300 && ad.height == 250) ||
                    (mAdSize.equalsIgnoreCase("BANNER") &&
                            ad.width == 320 && ad.height == 50);
        }
    }

    /**
     * Picks the drawable matching mAdSize and returns 0 when mAdSize names neither size.
     */
    private int getAdFromResources() {
        if (mAdSize.equalsIgnoreCase("MEDIUM_RECTANGLE")) {
            return R.drawable.default_300x250;
        } else if (mAdSize.equalsIgnoreCase("BANNER")) {
            return R.drawable.default_320x50;
        }
        return 0;
    }

    /**
     * The "ads" field is read as a string, parsed by Gson into a list of LocalAd, and its dates
     * are handled by DateDeserializer.
     */
    private void parseAdData(JSONObject response) {
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateDeserializer());
            Gson gson = builder.create();
            Type listType = new TypeToken<List<LocalAd>>() {
            }.getType();
            List<LocalAd> ads = gson.fromJson(response.getString("ads"), listType);
            if (ads == null || ads.size() <= 0 || mAdView == null) {
                sendEvent("Failed");
                //There are no ads available
                loadLocalAdFromResources();
                return;
            }
            //Sort by priority
            Collections.sort(ads, Collections.reverseOrder());
            // The first ad that is inside its date window and matches the size wins. If none
            // qualifies, the bundled drawable is shown.
            for (LocalAd ad : ads) {
                if (isValidAd(ad)) {
                    //Check if ad has the correct size
                    if (isValidAdSize(ad)) {
                        setUpImageSize(mAdSize);
                        // "Impression" is sent by the Glide listener once the image loads.
                        setupLocalAd(ad);
                        return;
                    }
                }
            }
            loadLocalAdFromResources();
        } catch (Exception e) {
            e.printStackTrace();
            loadLocalAdFromResources();
        }
    }

    /**
     * The LocalAd carries only a drawable id, so it has no click URL and setupLocalAd attaches no
     * click handler for it.
     */
    private void loadLocalAdFromResources() {
        LocalAd localAd = new LocalAd();
        int adResource = getAdFromResources();
        localAd.adLocalResource = adResource;
        setUpImageSize(mAdSize);
        setupLocalAd(localAd);
    }

    /**
     * Each call logs one "Local Ad Banner" event with Status, Type and Screen. Type is "300x250"
     * for a medium rectangle and "320x50" for any other size.
     */
    private void sendEvent(String status) {
        Bundle params = new Bundle();
        String type = mAdSize.equalsIgnoreCase("MEDIUM_RECTANGLE") ?
                "300x250" : "320x50";
        params.putString("Status", status);
        params.putString("Type", type);
        params.putString("Screen", mScreenName);
        mAnalytics.logEvent("Local Ad Banner", params);
    }

    /**
     * Both ends of the window are inclusive: an ad whose endDate equals the current instant still
     * counts as valid.
     */
    public boolean isValidAd(LocalAd ad) {
        Date now = new Date();
        return ad.isActive &&
                (now.after(ad.startDate) || now.equals(ad.startDate)) &&
                (now.before(ad.endDate) || now.equals(ad.endDate));
    }

    /**
     * The dimension values are cast to int, which drops any fraction of a pixel. Both branches
     * only change the existing layout params of mImage.
     */
    private void setUpImageSize(String size) {
        int width, height;
        //Set banner size
        if (size.equalsIgnoreCase("MEDIUM_RECTANGLE")) {
            width = (int) getResources().getDimension(R.dimen.ads_medium_rectangle_width);
            height = (int) getResources().getDimension(R.dimen.ads_medium_rectangle_height);
        } else {
            width = (int) getResources().getDimension(R.dimen.ads_banner_width);
            height = (int) getResources().getDimension(R.dimen.ads_banner_height);
        }
        mImage.getLayoutParams().height = height;
        mImage.getLayoutParams().width = width;
    }

    /**
     * The network ad is hidden and the image shown before loading, so the image slot is visible
     * even while Glide is still working.
     */
    private void setupLocalAd(final LocalAd localAd) {
        mAdView.setVisibility(GONE);
        mImage.setVisibility(VISIBLE);

        // A click opens clickUrl with ACTION_VIEW, leaving it to the system to pick the app that
        // handles it.
        if (localAd.clickUrl != null && !localAd.clickUrl.isEmpty()) {
            mImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(localAd.clickUrl));
                    mContext.startActivity(i);
                }
            });
        }

        // A remote imageUrl takes precedence; otherwise the drawable id in adLocalResource is
        // loaded.
        if (localAd.imageUrl != null && !localAd.imageUrl.isEmpty()) {
            Glide
                    .with(mContext)
                    .load(localAd.imageUrl)
                    .addListener(new RequestListener<Drawable>() {
                        // On failure the image is made INVISIBLE, not GONE, so it keeps its space
                        // in the layout. Returning false lets Glide carry on with its default
                        // handling.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            mImage.setVisibility(INVISIBLE);
                            sendEvent("Failed");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            // An impression is counted only once the drawable is ready to display.
                            sendEvent("Impression");
                            return false;
                        }
                    })
                    .into(mImage);
        } else {
            Glide
                    .with(mContext)
                    .load(localAd.adLocalResource)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            mImage.setVisibility(INVISIBLE);
                            sendEvent("Failed");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            sendEvent("Impression");
                            return false;
                        }
                    })
                    .into(mImage);
        }
    }

    /**
     * Check whether there is a valid network connection
     *
     * @return Result of the validation
     */
    public boolean isConnected(){
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            connected = nInfo != null && nInfo.isConnected();
            return connected;
        } catch (Exception e) {
            return connected;
        }
    }

    /**
     * Any code other than the four listed maps to "Unknown error".
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case PublisherAdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
            default:
                errorReason = "Unknown error";
                break;
        }
        return errorReason;
    }
}
