/*
 * Builds a clickable glass button whose centred content row holds an icon and a label, each hidden
 * until set. When adaptive tint is on, the base view calls applyContentColor on each draw, which
 * overrides the label and icon colours. When it is off, the stored textColor is used and the icon
 * keeps its own colours. The surface helpers only forward colours to setSurfaceColor.
 */
package com.ixleza.java.kernel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable glass capsule with a centred icon and/or label. With adaptive content colour on
 * (the default), label and icon turn black over light backdrops and white over dark ones;
 * otherwise the label keeps its text colour and the icon its own colours.
 */
public class LiquidButton extends LiquidGlassView {
    private final LinearLayout content;
    private final ImageView image;
    private final TextView label;
    /**
     * Kept even while adaptive colour is on, so turning adaptive off can restore it.
     */
    private int textColor = 0xffffffff;

    public LiquidButton(Context context) {
        this(context, null);
    }

    public LiquidButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setVisibility(GONE);
        int size = Math.round(22 * density);
        content.addView(image, new LinearLayout.LayoutParams(size, size));
        label = new TextView(context);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextColor(textColor);
        label.setVisibility(GONE);
        content.addView(label);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setText(CharSequence text) {
        label.setText(text);
        // Null or empty text hides the label, so an icon-only button stays centred.
        label.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setTextColor(int color) {
        textColor = color;
        // While adaptive is on, the next draw would overwrite the colour, so it is only stored.
        if (!adaptive) {
            label.setTextColor(color);
        }
    }

    public void setTextSizeSp(float sizeSp) {
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    }

    /** Fills the glass with color at 80% of its opacity. */
    public void setTint(int color) {
        // Scales only the alpha, e.g. an opaque colour ends with alpha 204 of 255.
        setSurfaceColor(Color.argb(Math.round(Color.alpha(color) * 0.8f),
                Color.red(color), Color.green(color), Color.blue(color)));
    }

    public void setButtonSurfaceColor(int color) {
        setSurfaceColor(color);
    }

    public void setImageResource(int resId) {
        image.setImageResource(resId);
        image.setVisibility(VISIBLE);
    }

    public void setImageSize(int sizeDp) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
        params.width = Math.round(sizeDp * density);
        params.height = params.width;
        image.setLayoutParams(params);
    }

    public void setAdaptiveContentColorEnabled(boolean enabled) {
        setEnableAdaptiveTint(enabled);
        // Turning adaptive on changes nothing here because the next draw calls applyContentColor;
        // turning it off undoes those colours right away.
        if (!enabled) {
            label.setTextColor(textColor);
            image.clearColorFilter();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Dims only the icon and label; the glass keeps its full opacity.
        content.setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    void applyContentColor(boolean light) {
        // A light backdrop gets black at alpha 0xde and a dark one opaque white; SRC_IN recolours
        // the whole icon to match.
        int color = light ? 0xde000000 : 0xffffffff;
        label.setTextColor(color);
        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
