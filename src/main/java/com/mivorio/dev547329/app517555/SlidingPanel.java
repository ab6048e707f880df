/*
 * Wraps a LinearLayout that reads an optional duration attribute from XML and loads a fade
 * animation from resources when it is built. It also holds a listener that hides the panel when an
 * animation ends, and a parcelable state type that carries one int for visibility.
 */
package com.mivorio.dev547329.app517555;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean visible = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both default style arguments are 0, so only the XML attributes and the theme supply
        // values. The array is recycled right after the one read.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When the attribute is absent, this falls back to 300, the same value as the field
        // initializer.
        duration = styledAttributes.getInt(R.styleable.SlidingPanel_duration, 300);
        styledAttributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The parcel holds the superclass state followed by one int, and the read order must match the
     * write order.
     */
    static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // This runs after super(in) has consumed the base state, so it reads the int that
            // writeToParcel appended last.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }

    // Hides the panel once the fade animation finishes
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so its siblings reflow into the freed
            // space.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

}
