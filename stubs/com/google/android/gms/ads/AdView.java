// Stand-in for the Google Mobile Ads banner: the ad service is not rebuilt here. It shows no ad
// and holds the request it was given until it is destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdRequest request;

	/**
	 * The real AdView reads its ad size and unit id from these attributes; this stub ignores them.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
		request = adRequest;
	}

	public void destroy() {
		request = null;
	}
}
