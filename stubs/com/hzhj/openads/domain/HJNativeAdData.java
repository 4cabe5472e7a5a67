// Stand-in for the ad SDK's native ad item, which no registry serves; the native-ad stand-in
// never delivers one.
package com.hzhj.openads.domain;

import android.app.Activity;
import android.view.View;

public class HJNativeAdData {

    public interface NativeAdInteractionListener {
        void onADRenderSuccess(View view, float width, float height);

        void onADExposed();

        void onADClicked();

        void onADError(HJAdError error);
    }

    public interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);

        void onCancel();

        void onShow();
    }

    public void render() {
    }

    public View getExpressAdView() {
        return null;
    }

    public void setInteractionListener(NativeAdInteractionListener listener) {
    }

    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
    }

    public void destroy() {
    }
}
