package com.rk.terminal.ui.screens.terminal

import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

/** The client of sessions no screen shows: their output stays in the transcript and nothing reacts to it. */
object HeadlessTerminalSessionClient : TerminalSessionClient {
    override fun onTextChanged(changedSession: TerminalSession) = Unit

    override fun onSessionFinished(finishedSession: TerminalSession) = Unit
}
