package com.dorrerex.ads;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garlevex.util.Interstitial;

/**
 * Activity to display admob interstitial ad
 * in a seperate activity to prevent the user from seing the Activity 
 * from which it's called.
 * */
public class AdsActivity extends AppCompatActivity {
	
	public static final String AD_UNIT_EXTRA = "interstitial.ad.unit.extra";
	
	private Interstitial mInterstitial;
	private final String TAG = "INTERSTITIAL_ADS";
	
	private boolean allowBackPressed = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ads_activity);
		
		Intent intent = getIntent();
		String adUnit = intent.getStringExtra(AD_UNIT_EXTRA);
		// Let's finish the activity fast if there is no unit id.
		if(adUnit == null || adUnit.isEmpty()) {
			finish();
		} else {
			// let's show them the interstitial ad.
			mInterstitial = new Interstitial(this, adUnit);
			mInterstitial.setListener(new Interstitial.InterstitialListener() {
				
				@Override
				public void onAdOpened() {
					allowBackPressed = true;
				}
				
				@Override
				public void onAdLoaded() {
					allowBackPressed = true;
				}
				
				@Override
				public void onAdLeftApplication() {
					allowBackPressed = true;
				}
				
				@Override
				public void onAdFailedToLoad(int error) {
					allowBackPressed = true;
					finish();
				}
				
				@Override
				public void onAdClosed() {
					allowBackPressed = true;
					finish();
					// The display time is recorded only after the ad is closed, not when it opens.
					Interstitial.setDisplayTime(AdsActivity.this);
				}
				
				@Override
				public void onAdNotLoaded() {
					allowBackPressed = true;
					finish();
				}
				
				@Override
				public void onAdImpression() {
				}
				
				@Override
				public void onAdClicked() {
				}
			});
			mInterstitial.displayInterstitial();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is swallowed only while allowBackPressed is false; every callback sets it to true.
		if(allowBackPressed) {
			super.onBackPressed();
		}
	}
}
