package com.ixleza.java.kernel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab of a LiquidBottomTabs: an icon over a label, both drawn in one content colour.
 */
public class LiquidBottomTab extends LinearLayout {
    private final ImageView icon;
    private final TextView text;
    /** The colour set on the tab, used when the bar gives none. */
    int textColor = 0xffffffff;

    public LiquidBottomTab(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Hidden until an icon is set, so a text-only tab centres just its label.
        icon.setVisibility(GONE);
        int size = dp(22f);
        addView(icon, new LayoutParams(size, size));
        text = new TextView(context);
        text.setSingleLine(true);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tint(textColor);
    }

    public void setIconBitmap(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
        icon.setVisibility(VISIBLE);
    }

    public void setIconResource(int resId) {
        icon.setImageResource(resId);
        icon.setVisibility(VISIBLE);
    }

    public void setIconSizeDp(float sizeDp) {
        // The icon was added with LinearLayout params, so this cast holds; width and height share
        // one pixel size, e.g. 24dp at density 2 gives 48px.
        LayoutParams params = (LayoutParams) icon.getLayoutParams();
        params.width = dp(sizeDp);
        params.height = params.width;
        icon.setLayoutParams(params);
    }

    public void setText(String label) {
        text.setText(label);
    }

    public void setTextColor(int color) {
        textColor = color;
        tint(color);
    }

    public void setTextSizeSp(float sizeSp) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    void tint(int color) {
        text.setTextColor(color);
        // SRC_IN keeps the icon's alpha shape but replaces all its colours with the given one.
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
