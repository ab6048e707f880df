/*
 * Extends ImageView to draw through a color filter built from a tint color state list, set in XML
 * or through setTint, using SRC_IN unless another mode is given. The color is picked for the
 * current drawable state, and a stateful list is reapplied whenever that state changes.
 */
package com.mivorio.dev547329.app517555;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // With a null context, nothing is read and the view stays untinted.
        if (context == null)
            return;

        try {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            int resId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            // A referenced color resource is resolved through AppCompatResources. Otherwise an
            // inline value is read, which is null when the attribute is absent, and in that case
            // applyTint does nothing.
            tint = resId != 0 ? AppCompatResources.getColorStateList(context, resId)
                    : a.getColorStateList(R.styleable.TintableImageView_tint);
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }

    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            // When no entry in the list matches the current state, getColorForState returns 0.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // A null tint removes any color filter that a previous tint left in place.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (this.tint != null) {
            setColorFilter(this.tint.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so only a stateful one needs
        // reapplying here.
        if (this.tint != null && this.tint.isStateful()) {
            applyTint();
        }
    }

}
