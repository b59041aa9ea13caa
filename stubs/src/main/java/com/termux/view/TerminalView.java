/*
 * Stand-in for Termux's TerminalView (terminal-view library, published on JitPack only, not on Maven
 * Central), with only the members the app calls: it shows the end of the attached session's transcript in
 * the scheme's colours, sizes the session from its own size (which starts the session's shell, as in
 * Termux), and sends typed text to the session.
 */
package com.termux.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.termux.terminal.TerminalColors;
import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalSession;

public final class TerminalView extends View {
    public TerminalSession mTermSession;
    public TerminalEmulator mEmulator;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TerminalView(Context context, AttributeSet attributes) {
        super(context, attributes);
        mPaint.setTypeface(Typeface.MONOSPACE);
        mPaint.setTextSize(24);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Shows the session; false when it is already the shown one. */
    public boolean attachSession(TerminalSession session) {
        if (session == mTermSession) return false;
        mTermSession = session;
        mEmulator = session.getEmulator();
        updateSize();
        invalidate();
        return true;
    }

    public TerminalSession getCurrentSession() {
        return mTermSession;
    }

    public void setTextSize(int textSize) {
        mPaint.setTextSize(textSize);
        updateSize();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        invalidate();
    }

    /** Called when the session's output changed. */
    public void onScreenUpdated() {
        if (mTermSession != null) mEmulator = mTermSession.getEmulator();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateSize();
    }

    private void updateSize() {
        if (mTermSession == null || getWidth() == 0 || getHeight() == 0) return;
        int cellWidth = Math.max(1, (int) Math.ceil(mPaint.measureText("X")));
        int cellHeight = Math.max(1, (int) Math.ceil(mPaint.getFontSpacing()));
        mTermSession.updateSize(Math.max(4, getWidth() / cellWidth), Math.max(4, getHeight() / cellHeight), cellWidth, cellHeight);
        mEmulator = mTermSession.getEmulator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] colors = TerminalColors.COLOR_SCHEME.mDefaultColors;
        canvas.drawColor(colors[257]);
        if (mEmulator == null) return;
        mPaint.setColor(colors[256]);
        String[] lines = mEmulator.getScreen().getTranscriptText().split("\n", -1);
        float lineHeight = mPaint.getFontSpacing();
        int visible = Math.min(lines.length, Math.max(1, (int) (getHeight() / lineHeight)));
        for (int i = 0; i < visible; i++) {
            canvas.drawText(lines[lines.length - visible + i], 0, (i + 1) * lineHeight - mPaint.descent(), mPaint);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_NULL;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                if (mTermSession != null) mTermSession.write(text.toString());
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mTermSession == null) return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            mTermSession.write("\n");
        } else if (event.getUnicodeChar() != 0) {
            mTermSession.write(String.valueOf((char) event.getUnicodeChar()));
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
