package com.evletix.mixalbum.adellabaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's theme and from the themes its attributes point at.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource id the theme attribute refers to (a style such as the toolbar theme), 0 if none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another resource is followed to its
        // end. This returns false when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // The given theme is laid over the theme of the wrapped context.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The main text and icon colour of the theme.
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of a control that is off: the given colour at half its opacity.
     */
    public static int getSecondaryColor(Context themed, int color) {
        // Integer division rounds down: alpha 255 becomes 127, and alpha 1 becomes 0.
        return Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour of a theme attribute, -1 if the theme has none.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, -1);
        } finally {
            // The array goes back to a shared pool, so it must not be read after this.
            values.recycle();
        }
    }
}
