package cn.com.cyvera.bot.omniflow.ui

import cn.com.cyvera.bot.omniflow.OmniFlow.Hooks

/** Reports a GUI run's progress: to its overlay's title line (trimmed) and to the run's hooks (in full). */
internal suspend fun notifyProgress(controls: ExecutionControls, hooks: Hooks, message: String, data: Map<String, Any?>) {
    val session = controls.controls
    if (session != null) {
        // The overlay shows at most 64 characters of progress text
        val text = message.trim().take(64)
        // Progress text is not shown once the session is stopped or a terminal state was
        // requested.
        if (text.isNotEmpty() && !session.stopped.get() && !session.terminalRequested.get()) {
            // Posting runs the update on the view's thread; with no view nothing is shown.
            session.view?.post { session.showProgress(text) }
        }
    }
    // Hooks always receive the full untrimmed message, even when the overlay is skipped or the
    // session is stopped.
    hooks.onProgress(message, data)
}
