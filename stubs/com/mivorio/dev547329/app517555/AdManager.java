/*
 * Stand-in for the ad service, which is not rebuilt: it shows no ads and leaves the banner
 * layout empty.
 */
package com.mivorio.dev547329.app517555;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {
	}

	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	public static void reset() {
	}
}
