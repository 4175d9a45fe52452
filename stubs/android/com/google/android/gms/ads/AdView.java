// Stand-in for the Google Mobile Ads banner view: no ad service can be reached here, so the view
// lays out empty and its calls do nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
