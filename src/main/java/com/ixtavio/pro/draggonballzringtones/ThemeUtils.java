/*
 * Reads colours and style ids from a context's theme. getThemeStyle wraps a context in a style,
 * and the text-colour getters then read from that wrapped context, so the two are used in that
 * order.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours and styles of the current theme. */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The colour of a theme attribute, or 0 when the theme has none. */
    static int resolveColor(Context context, int attr)
    {
        // A one-attribute array, so index 0 below is that attribute.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getColor(0, 0);
        }
        finally
        {
            // Recycled in finally, so the TypedArray goes back to its pool even if getColor
            // throws.
            values.recycle();
        }
    }

    /** The style a theme attribute names (such as toolbar_theme), or 0. */
    static int resolveThemeId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the end, so resourceId is the
        // style itself rather than an attribute that points at it.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context as the style would show it. */
    static Context getThemeStyle(Context context, int theme)
    {
        return new ContextThemeWrapper(context, theme);
    }

    /** The primary text colour of a themed context. */
    static int getTextColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the fallback when it has none. */
    static int getSecondaryTextColor(Context themed, int fallback)
    {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A colour of 0 cannot be told apart from a missing attribute, so it also gets the
        // fallback.
        return color != 0 ? color : fallback;
    }
}
