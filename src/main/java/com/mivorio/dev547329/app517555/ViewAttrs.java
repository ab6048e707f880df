package com.mivorio.dev547329.app517555;

public final class ViewAttrs {

	public static final class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
