/*
 * Stand-in for Termux's TerminalEmulator (terminal-emulator library, published on JitPack only, not on Maven
 * Central), with only the members the app calls: it keeps the session's output as plain text in its screen
 * buffer (escape sequences are kept as they came, not interpreted).
 */
package com.termux.terminal;

public final class TerminalEmulator {
    public static final int TERMINAL_CURSOR_STYLE_BLOCK = 0;

    public TerminalSessionClient mClient;
    public int mColumns;
    public int mRows;
    public int mCursorStyle = TERMINAL_CURSOR_STYLE_BLOCK;
    private final TerminalBuffer mScreen;

    TerminalEmulator(int columns, int rows, Integer transcriptRows, TerminalSessionClient client) {
        mColumns = columns;
        mRows = rows;
        mClient = client;
        mScreen = new TerminalBuffer(transcriptRows == null ? 2000 : transcriptRows);
    }

    public TerminalBuffer getScreen() {
        return mScreen;
    }

    /** Resets the cursor to Termux's default block style. */
    public void setCursorStyle() {
        mCursorStyle = TERMINAL_CURSOR_STYLE_BLOCK;
    }

    void resize(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
    }

    void append(String text) {
        mScreen.append(text);
    }
}
