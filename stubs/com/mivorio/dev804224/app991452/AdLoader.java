package com.mivorio.dev804224.app991452;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Stand-in for the content-ad service, which is not rebuilt here: it shows a plain "Ad" placeholder. */
public final class AdLoader {

	public static void loadContentAd(Activity activity, LinearLayout layout) {
		TextView ad = new TextView(activity);
		ad.setText("Ad");
		layout.removeAllViews();
		layout.addView(ad);
	}

}
