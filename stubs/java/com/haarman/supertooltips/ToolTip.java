// Stand-in for SuperToolTips as this app had it (not served by any registry): what a tooltip shows.
package com.haarman.supertooltips;

import android.graphics.Typeface;

public class ToolTip {

    int textResId;
    Typeface typeface;
    int color;
    /**
     * Kept but unused here, whereas SuperToolTips draws the shadow and animates the tooltip.
     */
    boolean shadow;
    int animationType;

    public ToolTip withText(int resId, Typeface typeface) {
        this.textResId = resId;
        this.typeface = typeface;
        return this;
    }

    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    public ToolTip withShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ToolTip withAnimationType(int animationType) {
        this.animationType = animationType;
        return this;
    }
}
