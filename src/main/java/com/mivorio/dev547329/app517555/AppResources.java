package com.mivorio.dev547329.app517555;

public final class AppResources {

    public static final class Styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
