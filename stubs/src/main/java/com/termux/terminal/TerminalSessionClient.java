/*
 * Stand-in for Termux's TerminalSessionClient (terminal-emulator library, published on JitPack only, not on
 * Maven Central): what a session tells its owner, with only the callbacks the app uses.
 */
package com.termux.terminal;

public interface TerminalSessionClient {
    /** New output reached the session's transcript. */
    void onTextChanged(TerminalSession changedSession);

    /** The session's process ended. */
    void onSessionFinished(TerminalSession finishedSession);
}
