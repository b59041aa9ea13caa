package cn.com.cyvera.baselib.runlog

/** One observed screen of a run: its node hierarchy (XML), where its screenshot is kept, its size and app. */
data class State(
    val xml: String,
    val screenshotPath: String,
    val displayWidth: Int,
    val displayHeight: Int,
    val packageName: String,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "xml" to xml,
        "screenshotPath" to screenshotPath,
        "displayWidth" to displayWidth,
        "displayHeight" to displayHeight,
        "packageName" to packageName,
    )
}
