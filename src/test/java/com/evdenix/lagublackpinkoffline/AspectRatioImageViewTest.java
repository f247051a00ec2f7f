/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 proportions, depending on
 * which sides its fixedDimension attribute fixes. Each case measures the view under exact parent
 * sizes inside a real activity's layout.
 */
package com.evdenix.lagublackpinkoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Starts an attribute set whose fixedDimension holds the given flag names, such as "width" or
     * "width|height".
     */
    private static AttributeSetBuilder fixed(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimension, flags);
    }

    /** Measures the view in a layout that is the activity's content. */
    private static AspectRatioImageView measureIn(Activity activity, AttributeSetBuilder attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // A 200 by 100 bitmap gives the drawable a width-to-height ratio of 2.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        activity.setContentView(parent);
        // With the frame's default layout params, the child is offered the same exact width and
        // height as the frame.
        parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void heightFollowsTheDrawableWhenTheWidthIsFixed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = measureIn(activity, fixed("width"), 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        // Only the width is fixed, so the height is 300 / 2 = 150 even though 1000 is offered.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitsInsideBothSidesWhenBothAreFixed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = measureIn(activity, fixed("width|height"), 300, 120);
        // Filling 300 wide would need 150 high, which is more than 120, so the height decides and
        // the width becomes 120 × 2 = 240.
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void aReferenceIdThatNoAncestorHasCapsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = measureIn(activity, fixed("width")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"), 300, 1000);
        // No ancestor has that id, so the 0.5 width ratio is not applied and the result matches
        // the width-only case.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
