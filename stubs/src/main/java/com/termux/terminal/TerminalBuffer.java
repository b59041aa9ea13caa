/*
 * Stand-in for Termux's TerminalBuffer (terminal-emulator library, published on JitPack only, not on Maven
 * Central): the session's transcript as text, keeping at most the given number of lines.
 */
package com.termux.terminal;

public final class TerminalBuffer {
    private final int mTranscriptRows;
    private final StringBuilder mText = new StringBuilder();
    private int mLines;

    TerminalBuffer(int transcriptRows) {
        mTranscriptRows = transcriptRows;
    }

    synchronized void append(String text) {
        mText.append(text);
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') mLines++;
        while (mLines > mTranscriptRows) {
            mText.delete(0, mText.indexOf("\n") + 1);
            mLines--;
        }
    }

    public synchronized String getTranscriptText() {
        return mText.toString();
    }
}
