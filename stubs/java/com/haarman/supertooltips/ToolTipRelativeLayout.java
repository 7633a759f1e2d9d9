// Stand-in for SuperToolTips as this app had it (not served by any registry): the layer that
// holds tooltips, each placed just below the view it points at.
package com.haarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
        ToolTipView toolTipView = new ToolTipView(getContext(), toolTip);
        int[] anchor = new int[2];
        int[] self = new int[2];
        view.getLocationOnScreen(anchor);
        getLocationOnScreen(self);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, anchor[0] - self[0]);
        params.topMargin = Math.max(0, anchor[1] - self[1] + view.getHeight());
        addView(toolTipView, params);
        return toolTipView;
    }
}
