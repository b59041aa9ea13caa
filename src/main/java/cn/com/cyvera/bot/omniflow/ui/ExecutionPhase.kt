package cn.com.cyvera.bot.omniflow.ui

/** What a GUI run is doing, and so which controls its overlay offers (primary, secondary). */
enum class ExecutionPhase(val primaryZh: String, val primaryEn: String, val secondaryZh: String?, val secondaryEn: String?) {
    RUNNING("停止", "Stop", null, null),
    WAITING_FOR_USER("继续", "Continue", "停止", "Stop"),
    FINISHED("关闭", "Close", null, null),
}
