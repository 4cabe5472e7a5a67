/*
 * Base for a custom native ad data object that passes the ad's lifecycle events on to a listener
 * supplied from outside. A caller stores the listener with setEvent and a channel name with
 * setName. Each call* method then writes a debug log, tagged with the channel name plus a fixed
 * suffix, and forwards the same event and arguments to the listener if one is set. Nothing is
 * queued, so events raised before setEvent or after destroy reach only the log. The listener and
 * the name are the only state these methods share.
 */
package com.quatatix.vivatb.custom;

import android.text.TextUtils;
import android.view.View;

import com.quatatix.vivatb.base.WMAdapterError;
import com.quatatix.vivatb.common.logger.LogFactory;
import com.quatatix.vivatb.core.api.ad.feed.IWMCustomNativeAdData;
import com.quatatix.vivatb.core.api.event.IWMCustomNativeDataEvent;

public abstract class WMCustomNativeAdDataEvent implements IWMCustomNativeAdData {

    
    /**
     * Receiver for every forwarded event. It is null until setEvent and again after destroy. Each
     * call* method checks it just before forwarding, so a null value drops the event silently.
     */
    public IWMCustomNativeDataEvent nativeDataEvent;
    
    /**
     * Channel name used as the prefix of the log tag. It may stay null, and getChannelName maps
     * null to an empty string.
     */
    public String name;
    public static final String nativeAdDataEventLogTag = "NativeAdDataEvent";

    /**
     * Final, so subclasses cannot change how the listener is stored. Calling it again replaces the
     * previous listener, and later events go only to the new one.
     */
    @Override
    public final void setEvent(IWMCustomNativeDataEvent event) {
        this.nativeDataEvent = event;
    }

    @Override
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored name, or "" when it is null or empty, so log tags never contain the text
     * "null". For example, name "abc" gives the tag "abcNativeAdDataEvent", and no name gives
     * "NativeAdDataEvent".
     */
    public String getChannelName() {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name;
    }

    
    /**
     * Forwards a video playback error. The error object is passed on unchanged and also appears in
     * the log through its string form.
     */
    public final void callNativeAdVideoError(WMAdapterError error) {
        // The message is built inside a lambda, so its string concatenation runs only when the
        // logger invokes it; every call* method logs this way.
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdVideoError  error " + error);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdVideoError(error);
        }
    }

    
    public final void callNativeAdShowError(WMAdapterError error) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdShowError  error " + error);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdShowError(error);
        }
    }

    
    /**
     * Like the other call* methods without arguments, this only logs and forwards and changes no
     * state, so repeated calls forward repeated events.
     */
    public final void callNativeAdClick() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdClick ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdClick();
        }
    }

    
    public final void callNativeAdLangPageShow() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdLangPageShow ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdLangPageShow();
        }
    }

    
    public final void callNativeAdLangPageClose() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdLangPageClose ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdLangPageClose();
        }
    }

    
    public final void callNativeAdShow() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdShow ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdShow();
        }
    }

    
    public final void callNativeAdAPKDownloadIdle() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdAPKDownloadIdle ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdAPKDownloadIdle();
        }
    }

    
    /**
     * Forwards download progress as raw byte counts. Nothing checks currBytes against totalBytes,
     * so the listener gets whatever the subclass passes. For example, currBytes 512 with
     * totalBytes 2048 is sent as those two numbers, not as a percentage.
     */
    public final void callNativeAdAPKDownloadActive(long totalBytes, long currBytes,
                                                 String fileName, String appName) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdAPKDownloadActive  totalBytes " + totalBytes + " currBytes " + currBytes + " fileName " + fileName + " appName " + appName);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdAPKDownloadActive(totalBytes, currBytes, fileName, appName);
        }
    }

    
    public final void callNativeAdAPKDownloadPaused(long totalBytes, long currBytes,
                                                 String fileName, String appName) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdAPKDownloadPaused  totalBytes " + totalBytes + " currBytes " + currBytes + " fileName " + fileName + " appName " + appName);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdAPKDownloadPaused(totalBytes, currBytes, fileName, appName);
        }
    }

    
    public final void callNativeAdAPKDownloadFailed(long totalBytes, long currBytes, String fileName,
                                                 String appName) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdAPKDownloadFailed  totalBytes " + totalBytes + " currBytes " + currBytes + " fileName " + fileName + " appName " + appName);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdAPKDownloadFailed(totalBytes, currBytes, fileName, appName);
        }
    }

    
    /**
     * The finished event carries only the total size and the names, and the installed event below
     * carries only the names, so a listener cannot get a current byte count from either.
     */
    public final void callNativeAdAPKDownloadFinished(long totalBytes, String fileName, String appName) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdAPKDownloadFinished  totalBytes " + totalBytes + " fileName " + fileName + " appName " + appName);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdAPKDownloadFinished(totalBytes, fileName, appName);
        }
    }

    
    public final void callNativeAdAPKDownloadInstalled(String fileName, String appName) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdAPKDownloadInstalled  fileName " + fileName + " appName " + appName);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdAPKDownloadInstalled(fileName, appName);
        }
    }
    
    
    public final void callNativeAdDislikeShow() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdDislikeShow ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdDislikeShow();
        }
    }

    
    public final void callNativeAdDislikeDismiss() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdDislikeDismiss ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdDislikeDismiss();
        }
    }

    
    /**
     * Forwards the dislike choice with position, value and enforce unchanged. There is no range
     * check on position.
     */
    public final void callNativeAdDislikeSelect(int position, String value, boolean enforce) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdDislikeSelect  position " + position + " value " + value + " enforce " + enforce);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdDislikeSelect(position, value, enforce);
        }
    }

    
    public final void callNativeAdVideoLoad() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdVideoLoad ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdVideoLoad();
        }
    }

    
    public final void callNativeAdVideoStart() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdVideoStart ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdVideoStart();
        }
    }

    
    public final void callNativeAdVideoPause() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdVideoPause ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdVideoPause();
        }
    }

    
    public final void callNativeAdVideoResume() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdVideoResume ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdVideoResume();
        }
    }

    
    public final void callNativeAdVideoCompleted() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdVideoCompleted ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdVideoCompleted();
        }
    }

    
    /**
     * Progress values pass through unchanged and no ratio is computed here. For example, current
     * 3000 and duration 15000 reach the listener as those two numbers.
     */
    public final void callNativeAdVideoProgressUpdate(long current, long duration) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdVideoProgressUpdate  current " + current + " duration " + duration);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdVideoProgressUpdate(current, duration);
        }
    }

    
    public final void callNativeAdShakeDismiss() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdShakeDismiss ");
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdShakeDismiss();
        }
    }

    
    /**
     * Passes the listener a reference to the rendered view together with its reported width and
     * height.
     */
    public final void callNativeAdRenderSuccess(View view, float width, float height) {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "callNativeAdRenderSuccess  view " + view + " width " + width + " height " + height);
        if (nativeDataEvent != null) {
            nativeDataEvent.callNativeAdRenderSuccess(view, width, height);
        }
    }

    /**
     * Unlike the call* methods this is not final, so a subclass may override it, and an override
     * that skips super leaves the listener attached. Clearing the listener makes every later call*
     * method log only.
     */
    @Override
    public void destroy() {
        LogFactory.getLogger().d(getChannelName() + nativeAdDataEventLogTag, () -> "destroy ");
        nativeDataEvent = null;
    }

}
