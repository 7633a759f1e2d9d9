// Stand-in for SuperToolTips as this app had it (not served by any registry): one tooltip, drawn
// from the app's com.haarman.supertooltips.R layout.
package com.haarman.supertooltips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Inflates the tooltip layout styled from the ToolTip, forwards any click on it to the set
 * listener, and remove detaches it from its parent.
 */
public class ToolTipView extends LinearLayout implements View.OnClickListener {

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    private OnToolTipViewClickedListener listener;

    ToolTipView(Context context, ToolTip toolTip) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.tooltip, this, true);
        TextView text = (TextView) findViewById(R.id.tooltip_contenttv);
        text.setText(toolTip.textResId);
        text.setTypeface(toolTip.typeface);
        findViewById(R.id.tooltip_contentholder).setBackgroundColor(toolTip.color);
        setOnClickListener(this);
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        this.listener = listener;
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onToolTipViewClicked(this);
        }
    }
}
