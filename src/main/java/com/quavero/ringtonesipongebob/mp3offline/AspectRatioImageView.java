/*
 * Sizes an image view to keep its drawable's proportions. Attributes are read once in the
 * constructor and applied in onMeasure. Measuring first takes the space the parent offers minus
 * padding, may shrink it to a fraction of an ancestor view's size, then sets one or both
 * dimensions from the drawable's intrinsic aspect ratio as exact measure specs. The parent
 * ImageView measures normally when there is no drawable, no fit mode or no usable intrinsic size.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final int referenceViewId;
    private final boolean fitHeightToWidth;
    private final boolean fitWidthToHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is read as bit flags: value 1 fits height to width and 2 fits width to height,
        // so 3 turns on both and 0 neither.
        fitHeightToWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
        fitWidthToHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
        // NO_ID when the attribute is absent, which turns off the reference view lookup below.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Both ratios default to 1.0, and while both stay at 1.0 onMeasure never consults the
        // reference view.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec's size less padding, kept as doubles so the ratio
        // math below keeps fractions; the spec mode is not looked at.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        if ( (referenceViewId != View.NO_ID) && ((widthRatio != 1.0f) || (heightRatio != 1.0f)) )
        {
            // Locate the reference view, trusting that it has already been sized
            View refView = null;
            // Only ancestors are searched. The loop ends at the first parent that is not a View,
            // or after a View that is not a ViewGroup, so siblings or children with the id are
            // never found.
            for (ViewParent parent = getParent(); (parent instanceof View);
                                parent = (parent instanceof ViewGroup) ? parent.getParent() : null)
            {
                if (((View)parent).getId() == referenceViewId)
                {
                    refView = (View)parent;
                    break;
                }
            }

            if (refView != null)
            {
                ViewGroup.LayoutParams lp = refView.getLayoutParams();
                if (lp != null)
                {
                    // A positive layout width is a fixed pixel size and is used directly.
                    // MATCH_PARENT and WRAP_CONTENT are negative constants, so those fall back to
                    // the measured width, which must already be set.
                    int refWidth = (lp.width > 0) ? lp.width : refView.getMeasuredWidth();
                    // Example: a reference 1000 px wide with widthRatio 0.5 and 20 px of padding
                    // gives maxW 480, which replaces a parent offer of 600 but not one of 400.
                    double maxW = refWidth * widthRatio - widthPadding;
                    int refHeight = (lp.height > 0) ? lp.height : refView.getMeasuredHeight();
                    double maxH = refHeight * heightRatio - heightPadding;

                    // Trust the reference view if it has provided a smaller size
                    if ( (maxW > 0) && (maxWidth > maxW) )
                        maxWidth = maxW;
                    if ( (maxH > 0) && (maxHeight > maxH) )
                        maxHeight = maxH;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            if (fitHeightToWidth && fitWidthToHeight)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if ( (w > 0) && (h > 0) )
                {
                    // Uniform scale that fits both limits: a 200x100 drawable with limits 480 and
                    // 300 gives min(2.4, 3.0) = 2.4 and is measured as 480x240 plus padding.
                    // Math.abs keeps the scale non-negative when padding exceeds the offered size.
                    double scale = Math.min(Math.abs(maxWidth/w), Math.abs(maxHeight/h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back because the specs cover the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((w*scale) + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)((h*scale) + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitHeightToWidth)
            {
                // A drawable with no intrinsic size reports -1, which the size > 0 test sends to
                // default measuring instead of into the division.
                double size = d.getIntrinsicWidth();
                if (size > 0)
                {
                    // Height follows width: maxWidth 480 and a 200x100 drawable give 480*100/200 =
                    // 240, while the width spec is passed through unchanged.
                    size = maxWidth*d.getIntrinsicHeight()/size;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(size + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitWidthToHeight)
            {
                double size = d.getIntrinsicHeight();
                if (size > 0)
                {
                    // Width follows height the same way: maxHeight 300 and a 200x100 drawable give
                    // 300*200/100 = 600, while the height spec is kept.
                    size = maxHeight*d.getIntrinsicWidth()/size;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(size + 0.5) + widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
