package cn.com.cyvera.baselib.privileged

object PrivilegedActionPolicy {
    val deviceStateTargets = listOf(
        "wifi", "mobile_data", "nfc", "location", "airplane_mode", "bluetooth",
        "auto_rotate", "auto_brightness", "dark_mode", "battery_saver"
    )

    private val withoutConfirmation = setOf(
        "shell.session_read", "shell.session_stop", "settings_control.get",
        "device_control.get_state", "device_control.get_display", "device_control.get_sound"
    )

    /** Whatever runs a command or changes state asks the user first; reads and stopping a session do not. */
    fun requiresConfirmation(action: String): Boolean = action !in withoutConfirmation

    /** Mobile data control needs a root backend; without a backend nothing is offered. */
    fun visibleAgentActions(backend: PrivilegedBackend): List<PrivilegedPrimitives> = when (backend) {
        PrivilegedBackend.NONE -> emptyList()
        PrivilegedBackend.ROOT -> PrivilegedPrimitives.entries
        else -> PrivilegedPrimitives.entries - PrivilegedPrimitives.SET_MOBILE_DATA_ENABLED
    }
}

internal fun Map<String, String>.target(): String =
    this["target"]?.takeIf { it in PrivilegedActionPolicy.deviceStateTargets }
        ?: throw IllegalArgumentException("target must be one of ${PrivilegedActionPolicy.deviceStateTargets.joinToString()}.")

internal fun Map<String, String>.boolean(): Boolean =
    this["enabled"]?.toBooleanStrictOrNull() ?: throw IllegalArgumentException("enabled must be true or false.")

internal fun Map<String, String>.integer(name: String, range: IntRange): Int =
    this[name]?.toIntOrNull()?.takeIf { it in range }
        ?: throw IllegalArgumentException("$name must be an integer in ${range.first}..${range.last}.")
