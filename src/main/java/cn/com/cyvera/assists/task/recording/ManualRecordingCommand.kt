package cn.com.cyvera.assists.task.recording

/** One thing the user did while a manual recording ran, as the action that repeats it (AndroidGuiEnvironment.act). */
data class ManualRecordingCommand(val tool: String, val args: Map<String, Any?>)
