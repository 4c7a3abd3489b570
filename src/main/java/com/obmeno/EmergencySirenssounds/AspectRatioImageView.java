package com.obmeno.EmergencySirenssounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView which sizes itself to respect the aspect ratio of its
 * drawable, matching its width, its height or both.
 * <p/>
 * A reference view among the parents can be specified, together with
 * width and height ratios of it, in order to limit the size of the
 * image view; the aspect ratio of the image is still respected.
 *
 */
public class AspectRatioImageView extends ImageView {
    final private boolean matchWidth, matchHeight;
    final private int referenceViewId;
    final private double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int match = a.getInt(R.styleable.AspectRatioImageView_aspectRatioMatch, 0);
        // The match attribute is a bit mask: 1 matches the width, 2 the height, and 3 both.
        matchWidth = ((match & 1) == 1);
        matchHeight = ((match & 2) == 2);
        // NO_ID means no reference view is set, and onMeasure skips the reference-view limit.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	int wPadding = getPaddingLeft() + getPaddingRight();
	int hPadding = getPaddingTop() + getPaddingBottom();
	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - hPadding;
	
	// If a reference view has been specified, walk up the parents to
	// find it and limit the maximum size to its scaled dimensions
	if ((referenceViewId != View.NO_ID) && (widthRatio != 1 || heightRatio != 1)) {
	    View refView = null;
	    ViewParent parent = this.getParent();
	    while (parent instanceof View) {
		View parentView = (View)parent;
		if (parentView.getId() == referenceViewId) {
		    refView = parentView;
		    break;
		}
		parent = parentView.getParent();
	    }
	    
	    if (refView != null) {
		ViewGroup.LayoutParams p = refView.getLayoutParams();
		if (p != null) {
		    // A fixed layout size (> 0) is used before the measured size, because MATCH_PARENT and
		    // WRAP_CONTENT are negative. For example, width 400 * ratio 0.5 - padding 20 gives
		    // 180.
		    double refWidth = ((p.width > 0) ? p.width : refView.getMeasuredWidth()) * widthRatio - wPadding;
		    double refHeight = ((p.height > 0) ? p.height : refView.getMeasuredHeight()) * heightRatio - hPadding;
		    // The reference can only shrink the limits. A non-positive reference size is ignored.
		    if ((refWidth > 0) && (maxWidth > refWidth))
			maxWidth = refWidth;
		    if ((refHeight > 0) && (maxHeight > refHeight))
			maxHeight = refHeight;
		}
	    }
	}
	
	Drawable drawable = getDrawable();
	if (drawable != null) {
	    if (matchWidth && matchHeight) {
		double dWidth = drawable.getIntrinsicWidth();
		double dHeight = drawable.getIntrinsicHeight();
		if ((dWidth > 0) && (dHeight > 0)) {
		    // Both sides fit inside the limits. For a 200x100 drawable in 300x300, scale =
		    // min(1.5, 3) = 1.5, giving 300x150 plus padding.
		    double widthScale = Math.abs(maxWidth / dWidth);
		    double heightScale = Math.abs(maxHeight / dHeight);
		    double scale = Math.min(widthScale, heightScale);
		    // Adding 0.5 before the int cast rounds to the nearest pixel.
		    super.onMeasure(
			MeasureSpec.makeMeasureSpec((int)(dWidth * scale + 0.5) + wPadding, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec((int)(dHeight * scale + 0.5) + hPadding, MeasureSpec.EXACTLY));
		} else {
		    // Drawables without an intrinsic size report -1, so they fall back to normal
		    // measuring.
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else if (matchWidth) {
		double dWidth = drawable.getIntrinsicWidth();
		if (dWidth > 0) {
		    // The width spec's mode is kept with the limited width, and the height follows the
		    // ratio. For maxWidth 300 and a 200x100 drawable, the height is 150 plus padding.
		    int hConstrainedH = (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / dWidth) + hPadding;
		    super.onMeasure(
			MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth) + wPadding, MeasureSpec.getMode(widthMeasureSpec)),
			MeasureSpec.makeMeasureSpec(hConstrainedH, MeasureSpec.EXACTLY));
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}		
	    } else if (matchHeight) {
		double dHeight = drawable.getIntrinsicHeight();
		if (dHeight > 0) {
		    int wConstrainedW = (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / dHeight) + wPadding;
		    super.onMeasure(
			MeasureSpec.makeMeasureSpec(wConstrainedW, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight) + hPadding, MeasureSpec.getMode(heightMeasureSpec)));
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	} else {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    }
}
