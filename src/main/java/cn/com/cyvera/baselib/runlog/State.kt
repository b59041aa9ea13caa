package cn.com.cyvera.baselib.runlog

/**
 * One observed screen of a run: its view hierarchy as XML, the screenshot's path, the display size
 * and the foreground package.
 */
data class State(
    val xml: String,
    val screenshotPath: String,
    val displayWidth: Int,
    val displayHeight: Int,
    val packageName: String,
) {
    /** The host's form of the state; the XML is left out unless includeXml. */
    fun toMap(includeXml: Boolean = true): Map<String, Any?> = linkedMapOf<String, Any?>(
        "screenshot_path" to screenshotPath,
        "display_width" to displayWidth,
        "display_height" to displayHeight,
        "package_name" to packageName,
    ).apply { if (includeXml) put("xml", xml) }

    companion object {
        /** Reads a state saved by toMap; missing fields are empty (sizes 1). */
        fun fromMap(map: Map<String, Any?>): State = State(
            xml = map["xml"]?.toString().orEmpty(),
            screenshotPath = map["screenshot_path"]?.toString().orEmpty(),
            displayWidth = (map["display_width"] as? Number)?.toInt() ?: 1,
            displayHeight = (map["display_height"] as? Number)?.toInt() ?: 1,
            packageName = map["package_name"]?.toString().orEmpty(),
        )
    }
}
