/*
 * Measures an ImageView so its drawable keeps its intrinsic proportions, scaling to fill the
 * available width, the available height, or both, as chosen by the bit flags in the fit attribute.
 * The constructor reads the fit flags, an optional ancestor id and two ratios from XML once.
 * onMeasure first works out the space inside the padding. When an ancestor id is set and a ratio
 * is not 1.0, it caps that space at a fraction of the matching ancestor's size. It then turns the
 * space into EXACTLY measure specs for ImageView's own measuring.
 */
package com.mivorio.dev547329.app517555;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extended {@link ImageView} that maintains an aspect ratio when scaling 
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * -1 means no ancestor is looked up, so the ratios then have no effect.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Both flags come from one bit mask: for example fit=2 gives 2&1=0 (no fitWidth) and 2&2=2
		// (fitHeight), while fit=3 sets both.
		this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 0x01;
		this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 0x02;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);		
		
		// Recycle only after every attribute has been read, since the TypedArray must not be used
		// after this.
		a.recycle();
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec); 
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// Space inside the padding; it can be negative when the padding exceeds the spec size.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		 
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find the parent view so we can get its maximum size when sizing the image
			for(ViewParent parent = this.getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof View) {
					View parentView = (View)parent;
					if (parentView.getId() == parentViewId) {
						ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
						if (parentLayoutParams != null) {							
							// An explicit positive layout width wins; MATCH_PARENT and
							// WRAP_CONTENT are negative, so they fall back to the ancestor's last
							// measured width.
							int parentW = parentLayoutParams.width > 0 ? parentLayoutParams.width : parentView.getMeasuredWidth();
							// Example: ancestor width 400, widthRatio 0.5 and padding 20 give a
							// cap of 180.
							double maxAvailableWidth = parentW * widthRatio - paddingWidth;							
							double maxAvailableHeight = parentLayoutParams.height > 0 ?
									parentLayoutParams.height * heightRatio - paddingHeight : parentView.getMeasuredHeight() * heightRatio - paddingHeight;
							
							// The cap only ever lowers the space, and a non-positive cap is
							// ignored.
							if (maxAvailableWidth > 0 && availableWidth > maxAvailableWidth) {
								// Available width has been scaled so we can't use more than the scaled parent view width.
								availableWidth = maxAvailableWidth;
							}							
							
							if (maxAvailableHeight > 0 && availableHeight > maxAvailableHeight) {
								// Available height has been scaled so we can't use more than the scaled parent view height.
								availableHeight = maxAvailableHeight;
							}							
						}					
						// Stops at the first matching ancestor, even when it has no layout params.
						break;
					}
				} else {
					break;
				}
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) {			
			// With both flags, one scale factor is the smaller of the two fits. Example: space
			// 300x200 and intrinsic 100x100 give min(3, 2) = 2, so 200x200 plus padding.
			if (fitWidth && fitHeight) {
				// Measure the image dimensions correctly for the given aspect ratio.
				double naturalWidth = d.getIntrinsicWidth();
				double naturalHeight = d.getIntrinsicHeight();
				double ratio;
				
				// Drawables without an intrinsic size report non-positive values, so they fall
				// back to default measuring.
				if (naturalWidth > 0 && naturalHeight > 0) {
					ratio = Math.min(Math.abs(availableWidth / naturalWidth), Math.abs(availableHeight / naturalHeight));
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					int autoWidthSize = (int) (naturalWidth * ratio + 0.5) + paddingWidth;					
					int autoHeightSize = (int) (naturalHeight * ratio + 0.5) + paddingHeight;
						
					// widthSize and heightSize are reused here to hold full measure specs, not
					// plain sizes.
					widthSize = MeasureSpec.makeMeasureSpec(autoWidthSize, MeasureSpec.EXACTLY);
					heightSize = MeasureSpec.makeMeasureSpec(autoHeightSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthSize, heightSize);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}		
			} else if (fitWidth) {
				// Calculate the height using the original aspect ratio.
				double naturalWidth = d.getIntrinsicWidth();
				if (naturalWidth > 0) {
					// Only the height is derived, and the incoming width spec is passed on
					// unchanged. Example: width 300 with a 150x100 drawable gives 200 plus the
					// padding height.
					double scaledHeight = availableWidth * d.getIntrinsicHeight() / naturalWidth;
					int autoHeight = (int)(0.5 + scaledHeight) + paddingHeight;					
					heightMode = MeasureSpec.EXACTLY;
					heightSize = autoHeight;
					
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}	
			} else if (fitHeight) {
				// Calculate the width using the original aspect ratio.
				double naturalHeight = d.getIntrinsicHeight();
				if (naturalHeight > 0) {
					// This mirrors the fitWidth branch: width = height × intrinsicWidth /
					// intrinsicHeight, while the height spec is kept.
					double scaledWidth = availableHeight * d.getIntrinsicWidth() / naturalHeight;
					int autoWidth = (int)(0.5 + scaledWidth) + paddingWidth;					
					widthMode = MeasureSpec.EXACTLY;
					widthSize = autoWidth;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither flag is set, so ImageView measures normally.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
