package cn.com.cyvera.assists

/** One learned step of a trajectory: the action, and the apps on screen before and after it. */
data class AndroidGuiTrajectoryAction(
    val tool: String,
    val args: Map<String, Any?>,
    val success: Boolean,
    val beforePackage: String,
    val afterPackage: String,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "tool" to tool, "args" to args, "success" to success, "beforePackage" to beforePackage, "afterPackage" to afterPackage,
    )
}
