// Stand-in for the ad service's banner view: ads are not served here, so it shows an empty
// placeholder and loads nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public void loadAd( AdRequest request ) {
	}

	public void stopLoading() {
	}
}
