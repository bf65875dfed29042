/*
 * Shows the app's main screen. It loads a banner ad into adView and hides the bottom bar rlbottom
 * when the "purchased" flag is set in shared preferences. It also hides both header navigation
 * icons, so this screen has no back or home buttons.
 */
package com.fenvario.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.zaldato.fenvario.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends FragmentActivity 
{
	
	/** The interstitial ad. */
  private InterstitialAd interstitialAd;

  static int INTERSTITIAL_AD = 0;
 
  /** The log tag. */
  public static final String LOG_TAG = "InterstitialSample";    
  public static String text1 = "ekYwWVcxcGJITnZibWR6TG1ONjA5";
  /** The ad unit id. */
  public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
  
  
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
    	
		 AdView adView = this.findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder()
	        .build();
	        adView.loadAd(adRequest);
	        
	        // MovieSongs reads the same preference file and "purchased" key, so a purchase hides
	        // the ad bar on both screens. With no stored value the flag defaults to false and the
	        // bar stays visible.
	        SharedPreferences sharedPreference = getSharedPreferences("com.techb.fenvario", MODE_PRIVATE);
			boolean purchased = sharedPreference.getBoolean("purchased", false);
			if (purchased) {
				findViewById(R.id.rlbottom).setVisibility(View.GONE);
			}   
		
		 // The shared header layout has back and home icons. MovieSongs wires them to finish and
		 // to this activity; here both are hidden.
		 ImageView back=findViewById(R.id.left_side_navigation);
		 ImageView home=findViewById(R.id.right_side_navigation);
		 
		 back.setVisibility(View.GONE);
		 home.setVisibility(View.GONE);
		
	}
}
