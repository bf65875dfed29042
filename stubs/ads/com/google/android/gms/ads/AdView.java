// Stand-in for Google's ad SDK (com.google.android.gms.ads), which is not served here. There is no
// ad server: the banner is a plain box that loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View here; Google's AdView is a ViewGroup that holds the loaded ad.
 */
public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad server answers, so nothing is loaded into the box. */
	public void loadAd(AdRequest request) {
	}
}
