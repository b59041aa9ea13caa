package cn.com.cyvera.bot.omniflow.ui

/** What a running GUI flow holds of its overlay: the session showing its controls, if any. */
class ExecutionControls(@Volatile var controls: ExecutionOverlay.Session? = null)
