/*
 * Stand-in for the file_picker Flutter plugin's MethodResultWrapper (plugin code, not served): it
 * wraps a MethodChannel.Result and delivers each reply on the main thread.
 */
package com.mr.flutter.plugin.filepicker;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;

public class MethodResultWrapper implements MethodChannel.Result {
    public final MethodChannel.Result methodResult;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MethodResultWrapper(MethodChannel.Result result) {
        this.methodResult = result;
    }

    @Override
    public void success(Object result) {
        handler.post(() -> methodResult.success(result));
    }

    /**
     * The app's callers pass (code, message, details), and also (null, code, message) where the
     * shrinker reordered the parameters (details first): a null first argument before a code shifts the
     * code and message into place.
     */
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (errorCode == null && errorMessage != null) {
            String code = errorMessage;
            String message = errorDetails == null ? null : String.valueOf(errorDetails);
            handler.post(() -> methodResult.error(code, message, null));
            return;
        }
        handler.post(() -> methodResult.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(methodResult::notImplemented);
    }
}
