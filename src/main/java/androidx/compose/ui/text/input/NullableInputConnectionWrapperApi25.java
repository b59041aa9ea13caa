package androidx.compose.ui.text.input;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import androidx.compose.material3.AppBarKt$$ExternalSyntheticLambda6;

/**
 * Forwards each call to delegate while it is set; once closeConnection clears it, every call
 * returns false, 0 or null instead of reaching a closed connection.
 */
public class NullableInputConnectionWrapperApi25 implements InputConnection {
    /**
     * Non-null until the first closeConnection, and null from then on for the rest of this
     * wrapper's life.
     */
    public androidx.compose.foundation.text.input.internal.RecordingInputConnection delegate;
    public final AppBarKt$$ExternalSyntheticLambda6 onConnectionClosed;

    public NullableInputConnectionWrapperApi25(androidx.compose.foundation.text.input.internal.RecordingInputConnection delegate, AppBarKt$$ExternalSyntheticLambda6 onConnectionClosed) {
        this.onConnectionClosed = onConnectionClosed;
        this.delegate = delegate;
    }

    @Override
    public final boolean beginBatchEdit() {
        return delegate != null && delegate.beginBatchEdit();
    }

    @Override
    public final boolean clearMetaKeyStates(int i) {
        return delegate != null && delegate.clearMetaKeyStates(i);
    }

    @Override
    public final void closeConnection() {
        // The outer check makes close idempotent: a second call finds delegate null and neither
        // closes again nor invokes onConnectionClosed a second time.
        if (delegate != null) {
            if (delegate != null) {
                delegate.closeConnection();
                delegate = null;
            }
            // Runs after delegate is cleared, so the callback sees a wrapper that already answers
            // every call with its fallback value.
            onConnectionClosed.invoke(this);
        }
    }

    @Override
    public final boolean commitCompletion(CompletionInfo completionInfo) {
        return delegate != null && delegate.commitCompletion(completionInfo);
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        return delegate != null && delegate.commitContent(inputContentInfo, i, bundle);
    }

    @Override
    public final boolean commitCorrection(CorrectionInfo correctionInfo) {
        return delegate != null && delegate.commitCorrection(correctionInfo);
    }

    @Override
    public final boolean commitText(CharSequence charSequence, int i) {
        return delegate != null && delegate.commitText(charSequence, i);
    }

    @Override
    public final boolean deleteSurroundingText(int i, int i2) {
        return delegate != null && delegate.deleteSurroundingText(i, i2);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int i, int i2) {
        return delegate != null && delegate.deleteSurroundingTextInCodePoints(i, i2);
    }

    @Override
    public final boolean endBatchEdit() {
        return delegate != null && delegate.endBatchEditInternal();
    }

    @Override
    public final boolean finishComposingText() {
        return delegate != null && delegate.finishComposingText();
    }

    @Override
    public final int getCursorCapsMode(int i) {
        // Once closed, reports no caps-mode flags at all.
        return delegate != null ? delegate.getCursorCapsMode(i) : 0;
    }

    @Override
    public final ExtractedText getExtractedText(ExtractedTextRequest extractedTextRequest, int i) {
        return delegate != null ? delegate.getExtractedText(extractedTextRequest, i) : null;
    }

    @Override
    public final Handler getHandler() {
        // Always null, whether or not delegate is set.
        return null;
    }

    @Override
    public final CharSequence getSelectedText(int i) {
        return delegate != null ? delegate.getSelectedText(i) : null;
    }

    @Override
    public final CharSequence getTextAfterCursor(int i, int i2) {
        return delegate != null ? delegate.getTextAfterCursor(i, i2) : null;
    }

    @Override
    public final CharSequence getTextBeforeCursor(int i, int i2) {
        return delegate != null ? delegate.getTextBeforeCursor(i, i2) : null;
    }

    @Override
    public final boolean performContextMenuAction(int i) {
        return delegate != null && delegate.performContextMenuAction(i);
    }

    @Override
    public final boolean performEditorAction(int i) {
        return delegate != null && delegate.performEditorAction(i);
    }

    @Override
    public final boolean performPrivateCommand(String str, Bundle bundle) {
        return delegate != null && delegate.performPrivateCommand(str, bundle);
    }

    @Override
    public final boolean reportFullscreenMode(boolean z) {
        // Always false and never forwarded, even while delegate is set.
        return false;
    }

    @Override
    public final boolean requestCursorUpdates(int i) {
        return delegate != null && delegate.requestCursorUpdates(i);
    }

    @Override
    public final boolean sendKeyEvent(KeyEvent keyEvent) {
        return delegate != null && delegate.sendKeyEvent(keyEvent);
    }

    @Override
    public final boolean setComposingRegion(int i, int i2) {
        return delegate != null && delegate.setComposingRegion(i, i2);
    }

    @Override
    public final boolean setComposingText(CharSequence charSequence, int i) {
        return delegate != null && delegate.setComposingText(charSequence, i);
    }

    @Override
    public final boolean setSelection(int i, int i2) {
        return delegate != null && delegate.setSelection(i, i2);
    }
}
