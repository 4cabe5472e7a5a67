package com.ixleza.java.kernel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one snapshot per window of everything drawn in it except the glass views, and the glass
 * views cut their backdrops from it. The snapshot is retaken before the next frame once it is
 * stale (first use, invalidate, a layout or scroll change), or before every frame while
 * continuous capture is on. Any view of the window names that window.
 */
public final class ActivityBackdropManager {
    /** The snapshot is 1/SCALE of the window on each side. */
    static final int SCALE = 2;
    private static final Map<View, Backdrop> BACKDROPS = new WeakHashMap<>();
    /** True while a snapshot is drawn; glass views draw nothing then. */
    static boolean capturing;

    private ActivityBackdropManager() {
    }

    public static void invalidate(View view) {
        Backdrop backdrop = of(view);
        backdrop.stale = true;
        backdrop.invalidateGlass();
    }

    public static void setContinuousCapture(View view, boolean continuous) {
        of(view).continuous = continuous;
        if (continuous) {
            invalidate(view);
        }
    }

    public static void forceCaptureNow(View view) {
        Backdrop backdrop = of(view);
        backdrop.capture();
        backdrop.invalidateGlass();
    }

    static Backdrop of(View view) {
        View root = view.getRootView();
        Backdrop backdrop = BACKDROPS.get(root);
        if (backdrop == null) {
            backdrop = new Backdrop(root);
            BACKDROPS.put(root, backdrop);
        }
        return backdrop;
    }

    /** Registers an attached glass view, which must call Backdrop.glass.remove when detached. */
    static Backdrop attach(LiquidGlassView glass) {
        Backdrop backdrop = of(glass);
        if (!backdrop.glass.contains(glass)) {
            backdrop.glass.add(glass);
        }
        ViewTreeObserver observer = glass.getViewTreeObserver();
        if (observer != backdrop.observer) {
            backdrop.observer = observer;
            observer.addOnPreDrawListener(backdrop);
            observer.addOnGlobalLayoutListener(backdrop);
            observer.addOnScrollChangedListener(backdrop);
        }
        return backdrop;
    }

    static final class Backdrop implements ViewTreeObserver.OnPreDrawListener,
            ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
        // Weak, since the map's value must not keep its key alive.
        private final WeakReference<View> root;
        final List<LiquidGlassView> glass = new ArrayList<>();
        private ViewTreeObserver observer;
        Bitmap bitmap;
        /** The previous snapshot, reused for the next one. */
        private Bitmap spare;
        boolean stale = true;
        boolean continuous;

        Backdrop(View root) {
            this.root = new WeakReference<>(root);
        }

        View root() {
            return root.get();
        }

        /** Retakes the snapshot and returns whether it differs from the one before. */
        boolean capture() {
            View view = root.get();
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                return false;
            }
            int w = Math.max(1, view.getWidth() / SCALE);
            int h = Math.max(1, view.getHeight() / SCALE);
            if (spare == null || spare.getWidth() != w || spare.getHeight() != h) {
                spare = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } else {
                spare.eraseColor(0);
            }
            Canvas canvas = new Canvas(spare);
            canvas.scale(1f / SCALE, 1f / SCALE);
            capturing = true;
            try {
                view.draw(canvas);
            } finally {
                capturing = false;
            }
            stale = false;
            boolean changed = bitmap == null || !spare.sameAs(bitmap);
            Bitmap previous = bitmap;
            bitmap = spare;
            spare = previous;
            return changed;
        }

        void invalidateGlass() {
            for (LiquidGlassView view : glass) {
                view.invalidate();
            }
        }

        @Override
        public boolean onPreDraw() {
            // Glass is redrawn only for a changed backdrop, so that capture starts no frames itself.
            if ((stale || continuous) && !glass.isEmpty() && capture()) {
                invalidateGlass();
            }
            return true;
        }

        @Override
        public void onGlobalLayout() {
            stale = true;
        }

        @Override
        public void onScrollChanged() {
            stale = true;
        }
    }
}
