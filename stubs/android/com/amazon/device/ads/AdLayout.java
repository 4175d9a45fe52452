// Stand-in for the Amazon mobile ads banner view: no ad service can be reached here, so the view
// lays out empty and its calls do nothing.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean loadAd() {
		return false;
	}

	public void destroy() {
	}
}
