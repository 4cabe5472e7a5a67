package com.ixleza.java.kernel;

import android.graphics.Bitmap;

/**
 * The effects a glass view applies to its backdrop, in pixels: vibrancy, then blur, then a lens
 * that bends the backdrop within lensHeight of the edge by up to lensAmount (negative bends the
 * other way), with optional depth shading and colour dispersion.
 */
public class BackdropEffectScope {
    /** Channel spread of the lens when chromatic aberration is asked for. */
    static final float CHROMATIC_DISPERSION = 0.15f;

    boolean vibrancy;
    float blurRadius;
    float lensHeight;
    float lensAmount;
    boolean depthEffect;
    float dispersion;

    BackdropEffectScope() {
    }

    public void vibrancy() {
        vibrancy = true;
    }

    public void blur(float radiusPx) {
        blurRadius = Math.max(0f, radiusPx);
    }

    public void lens(float heightPx, float amountPx) {
        lens(heightPx, amountPx, false, false);
    }

    public void lens(float heightPx, float amountPx, boolean depthEffect, boolean chromaticAberration) {
        lensHeight = Math.max(0f, heightPx);
        lensAmount = amountPx;
        this.depthEffect = depthEffect;
        dispersion = chromaticAberration ? CHROMATIC_DISPERSION : 0f;
    }

    /**
     * Renders the gw by gh backdrop whose top-left corner lies at (ox, oy) in snapshot, a window
     * snapshot at 1/scale; corner is the shape's corner radius and opacity the backdrop's alpha.
     * Returns unpremultiplied ARGB pixels, or null when the view lies outside the snapshot.
     */
    int[] render(Bitmap snapshot, int ox, int oy, int gw, int gh, int scale, float corner, float opacity) {
        float blur = blurRadius / scale;
        float height = lensHeight / scale;
        float amount = lensAmount / scale;
        // The crop reaches past the view as far as blur and lens can look.
        int margin = (int) Math.ceil(blur + Math.abs(amount) * (1f + dispersion)) + 1;
        int left = Math.max(0, ox - margin);
        int top = Math.max(0, oy - margin);
        int cw = Math.min(snapshot.getWidth(), ox + gw + margin) - left;
        int ch = Math.min(snapshot.getHeight(), oy + gh + margin) - top;
        if (cw <= 0 || ch <= 0) {
            return null;
        }
        int[] src = new int[cw * ch];
        snapshot.getPixels(src, 0, cw, left, top, cw, ch);
        int box = Math.round(blur / 3f);
        if (box > 0) {
            // Three box passes approximate a gaussian reaching about blur pixels.
            int[] tmp = new int[src.length];
            for (int pass = 0; pass < 3; pass++) {
                blurRows(src, tmp, cw, ch, box);
                blurRows(tmp, src, ch, cw, box);
            }
        }
        int[] out = new int[gw * gh];
        float hx = gw * 0.5f;
        float hy = gh * 0.5f;
        float r = Math.min(corner / scale, Math.min(hx, hy));
        for (int j = 0; j < gh; j++) {
            for (int i = 0; i < gw; i++) {
                float px = i + 0.5f - hx;
                float py = j + 0.5f - hy;
                // Distance inside the rounded rectangle and its outward normal there.
                float qx = Math.abs(px) - (hx - r);
                float qy = Math.abs(py) - (hy - r);
                float inside;
                float nx = 0f;
                float ny = 0f;
                if (qx > 0f && qy > 0f) {
                    float len = (float) Math.hypot(qx, qy);
                    inside = r - len;
                    nx = Math.signum(px) * qx / len;
                    ny = Math.signum(py) * qy / len;
                } else if (qx > qy) {
                    inside = r - qx;
                    nx = Math.signum(px);
                } else {
                    inside = r - qy;
                    ny = Math.signum(py);
                }
                // t runs from 1 at the edge to 0 at lensHeight inside; the bend grows as t².
                float t = inside < height ? 1f - Math.max(0f, inside) / height : 0f;
                float d = amount * t * t;
                float x = ox - left + i + 0.5f;
                float y = oy - top + j + 0.5f;
                int c = sample(src, cw, ch, x - nx * d, y - ny * d);
                if (dispersion > 0f && d != 0f) {
                    int red = sample(src, cw, ch, x - nx * d * (1f + dispersion), y - ny * d * (1f + dispersion));
                    int blue = sample(src, cw, ch, x - nx * d * (1f - dispersion), y - ny * d * (1f - dispersion));
                    c = (c & 0xff00ff00) | (red & 0xff0000) | (blue & 0xff);
                }
                int cr = (c >> 16) & 0xff;
                int cg = (c >> 8) & 0xff;
                int cb = c & 0xff;
                if (vibrancy) {
                    // Saturation × 1.5 around the pixel's luminance.
                    float lum = 0.2126f * cr + 0.7152f * cg + 0.0722f * cb;
                    cr = clamp(lum + (cr - lum) * 1.5f);
                    cg = clamp(lum + (cg - lum) * 1.5f);
                    cb = clamp(lum + (cb - lum) * 1.5f);
                }
                if (depthEffect) {
                    // The bent rim is shaded up to 30% darker, so the glass looks thick.
                    float shade = 1f - 0.3f * t;
                    cr = clamp(cr * shade);
                    cg = clamp(cg * shade);
                    cb = clamp(cb * shade);
                }
                int a = clamp((c >>> 24) * opacity);
                out[j * gw + i] = (a << 24) | (cr << 16) | (cg << 8) | cb;
            }
        }
        return out;
    }

    private static int sample(int[] src, int w, int h, float x, float y) {
        int xi = Math.min(w - 1, Math.max(0, (int) x));
        int yi = Math.min(h - 1, Math.max(0, (int) y));
        return src[yi * w + xi];
    }

    private static int clamp(float v) {
        return v <= 0f ? 0 : v >= 255f ? 255 : (int) v;
    }

    /** Box-blurs each row of in (w by h) over radius r and writes it transposed into out. */
    private static void blurRows(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sa = 0;
            int sr = 0;
            int sg = 0;
            int sb = 0;
            for (int k = -r; k <= r; k++) {
                int c = in[row + Math.min(w - 1, Math.max(0, k))];
                sa += c >>> 24;
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int add = in[row + Math.min(w - 1, x + r + 1)];
                int sub = in[row + Math.max(0, x - r)];
                sa += (add >>> 24) - (sub >>> 24);
                sr += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                sg += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                sb += (add & 0xff) - (sub & 0xff);
            }
        }
    }
}
