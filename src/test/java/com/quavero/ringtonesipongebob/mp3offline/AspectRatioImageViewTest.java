/*
 * Checks how AspectRatioImageView sizes itself inside a fixed 400x300 reference. setUp makes that
 * FrameLayout with id android.R.id.custom the activity's content. measure then builds a view from
 * attributes: fit mode, ratios 0.5 and 0.6, and an optional reference id. It gives the view a
 * drawable of a chosen intrinsic size, padding 10 on every side and fixed 360x560 specs, and
 * returns the measured size. check compares the expected and measured sizes as "WxH" text, so a
 * failure shows both at once.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The view sizes itself from its drawable's aspect ratio, capped by a fraction of its reference ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The spec is wider and taller than the reference caps, so the caps and not the spec set the
     * bounded side.
     */
    private static final int SPEC_W = View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY);
    private static final int SPEC_H = View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY);

    private Activity activity;
    private FrameLayout reference;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reference = new FrameLayout(activity);
        // The id lets the attribute value "@android:id/custom" name this layout as the reference.
        reference.setId(android.R.id.custom);
        // The LayoutParams fix the reference at 400 wide and 300 tall.
        activity.setContentView(reference, new ViewGroup.LayoutParams(400, 300));
    }

    /** Measures a view with padding 10 inside the 400x300 reference; returns {width, height}. */
    private int[] measure(String fitMode, String referenceView, int drawableW, int drawableH) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.6");
        // With a null reference, the view is built without the referenceView attribute.
        if (referenceView != null) {
            builder.addAttribute(R.attr.referenceView, referenceView);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableW);
        drawable.setIntrinsicHeight(drawableH);
        view.setImageDrawable(drawable);
        // The padding is 10 on each side, so every expected size adds 20 to the drawable area.
        view.setPadding(10, 10, 10, 10);
        // Clearing first leaves the view measured as the only child of the reference.
        reference.removeAllViews();
        reference.addView(view);
        view.measure(SPEC_W, SPEC_H);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private void check(int width, int height, int[] measured) {
        assertEquals(width + "x" + height, measured[0] + "x" + measured[1]);
    }

    @Test
    public void fitsDrawableWithinReferenceFraction() {
        // Caps inside the padding: width 400*0.5-20 = 180, height 300*0.6-20 = 160.
        // Fit 1: width from the spec, height from the capped width.
        check(360, 180 * 100 / 200 + 20, measure("1", "@android:id/custom", 200, 100));
        // For 100x200 the height is 180*200/100 = 360, plus 20, giving 380, beyond the 160 height
        // cap, because fit 1 caps only the width.
        check(360, 180 * 200 / 100 + 20, measure("1", "@android:id/custom", 100, 200));
        // Fit 2: height from the spec, width from the capped height.
        check(160 * 200 / 100 + 20, 560, measure("2", "@android:id/custom", 200, 100));
        // For 100x200 the width is 160*100/200 = 80, plus 20, giving 100.
        check(160 * 100 / 200 + 20, 560, measure("2", "@android:id/custom", 100, 200));
        // Fit 3: one scale that fits both caps: min(180/200, 160/100) = 0.9; min(180/100, 160/200) = 0.8.
        check(180 + 20, 90 + 20, measure("3", "@android:id/custom", 200, 100));
        // At scale 0.8 the 100x200 drawable becomes 80x160.
        check(80 + 20, 160 + 20, measure("3", "@android:id/custom", 100, 200));
    }

    @Test
    public void withoutReferenceAncestorFitsTheSpec() {
        // Spec inside the padding is 340x540: scale min(340/200, 540/100) = 1.7.
        check(340 + 20, 170 + 20, measure("3", null, 200, 100));
        // A reference id that is no ancestor is never found, so the spec alone bounds the view.
        check(340 + 20, 170 + 20, measure("3", "@android:id/title", 200, 100));
    }
}
