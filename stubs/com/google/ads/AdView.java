// Stand-in for the old ad SDK's AdView, which no registry serves: an empty banner view that keeps
// the last request it was asked to load, and shows no ad.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdRequest	request;

	/**
	 * Ignores layout ad attributes that the SDK's AdView reads.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}

	/** The request that loadAd was last given, or null before any. */
	public AdRequest getRequest() {
		return request;
	}
}
