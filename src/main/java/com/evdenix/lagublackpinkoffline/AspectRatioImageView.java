/*
 * An ImageView that sets its own size from its drawable's intrinsic aspect ratio instead of using
 * the size its parent offers. Before that, it can cap the available space to a fraction of a named
 * ancestor's size. The constructor reads five layout attributes once into final fields. onMeasure
 * caps the desired content size against the ancestor, then scales by width, by height or to fit
 * inside both, depending on the fixed flags, and hands EXACTLY specs to ImageView's measuring.
 * With no drawable, no flag set, or a non-positive intrinsic dimension, the incoming specs pass to
 * the superclass unchanged.
 */
package com.evdenix.lagublackpinkoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fixedWidth;
    private final boolean fixedHeight;
    /**
     * Holds View.NO_ID when the attribute is absent, which turns off the ancestor cap in
     * onMeasure.
     */
    private final int referenceViewId;
    /**
     * These fractions of the ancestor's width and height default to 1. When both are exactly 1 the
     * cap is skipped even if an ancestor is named.
     */
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixedDimension is a flag set: bit 1 fixes the width, bit 2 fixes the height, and both
        // bits together fit the image inside both.
        this.fixedWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 1) == 1;
        this.fixedHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 2) == 2;
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray goes back to the pool here and must not be read after this line.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hpadding = getPaddingLeft() + getPaddingRight(), vpadding = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored, so an UNSPECIFIED spec of size 0 gives a zero or negative
        // desired size.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {  // scale measured size by reference size if necessary
            double bound;
            // The walk starts at the direct parent, so the view's own id never matches.
            View referenceView = (View) getParent();
            while (referenceView != null) {
                if (referenceView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = referenceView.getLayoutParams();
                    if (lp != null) {
                        // A positive pixel size in the layout params is used first. MATCH_PARENT
                        // or WRAP_CONTENT falls back to the ancestor's last measured width.
                        // Example: ratio 0.5, lp.width 600, hpadding 20 gives bound 280, so a
                        // desiredWidth of 500 becomes 280, while a bound of zero or less is
                        // ignored.
                        bound = widthRatio * (lp.width > 0 ? lp.width : referenceView.getMeasuredWidth()) - hpadding;
                        if (bound > 0 && desiredWidth > bound) desiredWidth = bound;
                        bound = heightRatio * (lp.height > 0 ? lp.height : referenceView.getMeasuredHeight()) - vpadding;
                        if (bound > 0 && desiredHeight > bound) desiredHeight = bound;
                    }
                    // The walk stops at the first matching ancestor even when its layout params
                    // are null.
                    break;
                }
                // The root's parent is not a view, and the walk ends there.
                referenceView = referenceView.getParent() instanceof View ? (View) referenceView.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fixedWidth && fixedHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    double dw = desiredWidth, dh = desiredHeight;
                    // Example: a desired size of 300x300 and an intrinsic size of 200x100 give
                    // scale min(1.5, 3) = 1.5, so the content is 300x150 plus padding.
                    double scale = Math.min(Math.abs(dw / iw), Math.abs(dh / ih));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int w = (int) (iw * scale + 0.5) + hpadding;
                    int h = (int) (ih * scale + 0.5) + vpadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fixedWidth) {
                // fixedWidth means we're setting the width and scaling the height to fit
                double iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    double dh = d.getIntrinsicHeight();
                    double dw = desiredWidth;
                    // Example: a desiredWidth of 300 and an intrinsic size of 200x100 give a
                    // height of 150. The width spec passes through unchanged.
                    dh = dw * dh / iw;
                    int h = (int) (dh + 0.5) + vpadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (fixedHeight) {
                // And opposite for fixedHeight
                double ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    double dw = d.getIntrinsicWidth();
                    double dh = desiredHeight;
                    // Example: a desiredHeight of 150 and an intrinsic size of 200x100 give a
                    // width of 300.
                    dw = dh * dw / ih;
                    int w = (int) (dw + 0.5) + hpadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
            // override failed, defer to super
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
