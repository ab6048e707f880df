package com.mivorio.dev547329.app517555;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme lookups for the toolbar tints.
 */
public final class ThemeUtil {
	private ThemeUtil() {
	}

	/**
	 * The resource an attribute of the context's theme points at, or 0 when the theme does not set
	 * it.
	 */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Reduces a theme to ThemeOverlay.AppCompat.Light or ThemeOverlay.AppCompat.Dark by its
	 * isLightTheme attribute.
	 */
	public static int resolveTheme(Context context, int theme) {
		TypedArray values = context.obtainStyledAttributes(theme, new int[] { R.attr.isLightTheme });
		boolean light = values.getBoolean(0, true);
		values.recycle();
		return light ? R.style.ThemeOverlay_AppCompat_Light : R.style.ThemeOverlay_AppCompat_Dark;
	}

	/**
	 * The colour that stands out on a theme from resolveTheme: white on dark, black on light.
	 */
	public static int contrast(int theme) {
		return theme == R.style.ThemeOverlay_AppCompat_Dark ? Color.WHITE : Color.BLACK;
	}

	/**
	 * The colour at half its opacity, for inactive controls.
	 */
	public static int blend(int theme, int color) {
		return (color & 0x00ffffff) | ((Color.alpha(color) / 2) << 24);
	}

	/**
	 * The colour an attribute of the context's theme holds, or 0 when the theme does not set it.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}
}
