/*
 * Checks how AspectRatioImageView measures itself around a 200 by 100 drawable. When fitting the
 * width, the view takes its height from the drawable's 2:1 shape, and a target ancestor with
 * ratios caps both sides.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * Lets the view choose any size up to 300 pixels.
     */
    private static final int AT_MOST_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

    /**
     * Every view under test gets the same 200 by 100 drawable, a 2:1 aspect.
     */
    private AspectRatioImageView view(Activity activity, AttributeSet attrs)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void fitWidthTakesHeightFromTheDrawablesAspect()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitType, "width").build());

        // Width is forced to exactly 300; height may be up to 300.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), AT_MOST_300);

        assertEquals(300, view.getMeasuredWidth());
        // A width of 300 at a 2:1 aspect gives a height of 150, which is within the 300 limit.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void targetAncestorCapsBothSides()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout target = new FrameLayout(activity);
        // Reusing R.id.toolbar gives the ancestor an id the view can find through targetViewId.
        target.setId(R.id.toolbar);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitType, "width|height")
                .addAttribute(R.attr.targetViewId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        // The view must be inside the target before measuring, so it can find the target among its
        // ancestors.
        target.addView(view);

        view.measure(AT_MOST_300, AT_MOST_300);

        // The cap is 200x200 (half the ancestor), so a 200x100 drawable fits at scale 1.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
