/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads fit flags,
 * an optional ancestor id and two ratios from XML attributes. onMeasure can cap the available
 * space at a fraction of that ancestor's size, then scales the drawable along the chosen axis or
 * axes and passes exact specs to ImageView.onMeasure. With no drawable, no fit flag or no usable
 * intrinsic size, it measures like a plain ImageView.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/*
    In the layout, give the view a layout width and height of "wrap_content". If you want it to never be taller than the available space in the parent, specify a parent to use for computing the max width and/or height available to the image.
*/
public class AspectRatioImageView extends ImageView
{
    // Data
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * A value of -1 means no ancestor cap; otherwise this is the id of the ancestor whose size
     * limits the image.
     */
    private final int targetViewId;
    /**
     * These are fractions of the ancestor's width and height. Both default to 1.0, and when both
     * are 1.0 the ancestor is never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;

    // Construction
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // defStyle is used as the default style attribute; the TypedArray is recycled once all
        // values have been read.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitType is a bit set. Bit 1 enables width fit and bit 2 enables height fit, so 3
        // enables both. 0 leaves default measuring.
        fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitType, 0) & 1) == 1;
        fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitType, 0) & 2) == 2;
        targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);

        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        attributes.recycle();
    }

    // Overrides
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // This is the space for the image after padding, and it goes negative when padding exceeds
        // the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Is there a parent we need to consider when computing max size?
        if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1))
        {
            // Walks up the ancestors until an id matches; if none matches, the loop ends at a null
            // parent and nothing is capped.
            View parent = (View)getParent();
            while (parent != null)
            {
                if (parent.getId() == targetViewId)
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        // A positive fixed layout size wins. Otherwise, since match_parent and
                        // wrap_content are negative, the ancestor's last measured size is used,
                        // which is 0 before its first measure and makes the cap non-positive, so
                        // it is skipped.
                        double maxWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        maxWidth *= widthRatio;
                        maxWidth -= paddingWidth;

                        double maxHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
                        maxHeight *= heightRatio;
                        maxHeight -= paddingHeight;

                        // Caps only ever shrink the space. For example, an ancestor 1000 px wide
                        // with widthRatio 0.5 and padding 20 gives maxWidth 480, so an
                        // availableWidth of 980 becomes 480.
                        if (maxWidth > 0 && availableWidth > maxWidth)
                            availableWidth = maxWidth;
                        if (maxHeight > 0 && availableHeight > maxHeight)
                            availableHeight = maxHeight;
                    }
                    // Stops at the first matching ancestor, even when it has no layout params.
                    break;
                }

                parent = (View)parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            // Scale the image to fill all the available space based on the fitType (Width, Height, Width & Height).
            if (fitWidth && fitHeight)
            {
                // Compute shrink or stretch ratio
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1 and fall back to default measuring.
                if (drawableWidth > 0 && drawableHeight > 0)
                {
                    // The smaller factor keeps the whole image inside both limits. For example,
                    // 480x800 available with a 200x100 drawable gives factors 2.4 and 8, so the
                    // ratio is 2.4 and the content is 480x240. abs keeps the factor non-negative
                    // when an available size is negative.
                    double ratio = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the specs cover the whole view.
                    int finalWidth = (int)(drawableWidth * ratio + 0.5) + paddingWidth;
                    int finalHeight = (int)(drawableHeight * ratio + 0.5) + paddingHeight;

                    // EXACTLY makes ImageView take these sizes as given, even when they exceed the
                    // incoming specs.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitWidth)
            {
                // Compute constant width ratio
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0)
                {
                    // The width spec passes through unchanged, and the height follows from the
                    // width. For example, 480 px available with a 200x100 drawable gives 240 plus
                    // vertical padding, while a zero spec width leaves only the padding.
                    int finalHeight = (int)(0.5 + availableWidth * d.getIntrinsicHeight() / drawableWidth) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (fitHeight)
            {
                // Compute constant height ratio
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0)
                {
                    // Mirrors the width case: the height spec is kept and the width is
                    // availableHeight times the intrinsic width over the intrinsic height,
                    // rounded, plus horizontal padding.
                    int finalWidth = (int)(0.5 + availableHeight * d.getIntrinsicWidth() / drawableHeight) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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
