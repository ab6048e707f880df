package com.mivorio.dev547329.app517555;

import android.content.Context;

/**
 * The app's accent colour.
 */
public final class AppColors {
	private AppColors() {
	}

	/**
	 * The theme's colorAccent.
	 */
	public static int defaultAccent(Context context) {
		return ThemeUtil.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * The app has one accent, which carries the app's name.
	 */
	public static String accentName(Context context, int accent) {
		return context.getString(R.string.app_name);
	}
}
