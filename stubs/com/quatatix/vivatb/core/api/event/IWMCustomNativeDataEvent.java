// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.event;

import android.view.View;

import com.quatatix.vivatb.base.WMAdapterError;

public interface IWMCustomNativeDataEvent extends IWMCustomBaseEvent {
    void callNativeAdVideoError(WMAdapterError error);

    void callNativeAdShowError(WMAdapterError error);

    void callNativeAdClick();

    void callNativeAdLangPageShow();

    void callNativeAdLangPageClose();

    void callNativeAdShow();

    void callNativeAdAPKDownloadIdle();

    void callNativeAdAPKDownloadActive(long totalBytes, long currBytes, String fileName, String appName);

    void callNativeAdAPKDownloadPaused(long totalBytes, long currBytes, String fileName, String appName);

    void callNativeAdAPKDownloadFailed(long totalBytes, long currBytes, String fileName, String appName);

    void callNativeAdAPKDownloadFinished(long totalBytes, String fileName, String appName);

    void callNativeAdAPKDownloadInstalled(String fileName, String appName);

    void callNativeAdDislikeShow();

    void callNativeAdDislikeDismiss();

    void callNativeAdDislikeSelect(int position, String value, boolean enforce);

    void callNativeAdVideoLoad();

    void callNativeAdVideoStart();

    void callNativeAdVideoPause();

    void callNativeAdVideoResume();

    void callNativeAdVideoCompleted();

    void callNativeAdVideoProgressUpdate(long current, long duration);

    void callNativeAdShakeDismiss();

    void callNativeAdRenderSuccess(View view, float width, float height);
}
