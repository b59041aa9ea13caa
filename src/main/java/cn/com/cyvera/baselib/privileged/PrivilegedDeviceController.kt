/*
 * Turns device-control and settings requests into Android system-service reads or shell commands
 * run through a DeviceActionExecution, and turns every failure into a coded result. execute
 * dispatches on the action string. State queries go through readState. State changes build a
 * command in stateCommand and pass it to execution.mutate along with a lambda that re-reads the
 * state. Settings actions go through setting and settingRead using the settings command, and any
 * other action is handed to PrivilegedDisplaySoundControls. requireHardware runs before both reads
 * and writes, so a missing platform feature surfaces as unsupported_action instead of a wrong
 * state.
 */
package cn.com.cyvera.baselib.privileged

import android.app.UiModeManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

import java.util.concurrent.CancellationException

/**
 * userId is the Android user passed as --user to shell commands, and the only user a settings
 * request may name.
 */
internal class PrivilegedDeviceController(
    private val context: Context,
    private val userId: Int
) {
    /**
     * Receives every action that execute does not match itself, such as the display and sound
     * actions listed in actions.
     */
    private val displaySound = PrivilegedDisplaySoundControls(context)

    /**
     * stillAllowed and the response pipe are not used here; they are only handed to the
     * DeviceActionExecution. Exceptions from any branch are caught below and converted into a
     * failed PrivilegedResult.
     */
    suspend fun execute(
        request: PrivilegedRequest,
        backend: PrivilegedBackend,
        stillAllowed: () -> Boolean,
        command: PrivilegedResponsePipe
    ): PrivilegedResult {
        // One execution object per request carries the request, user, pipe and permission check
        // into every helper call below.
        val execution = DeviceActionExecution(
            request = request,
            userId = userId,
            command = command,
            stillAllowed = stillAllowed
        )
        return try {
            when (request.action) {
                "device_control.get_state" -> {
                    val target = request.arguments.target()
                    val state = readState(target, execution)
                    // A null state becomes a null JSON value. The scope is app_user for per-user
                    // targets and device for everything else.
                    execution.query(
                        if (target in APP_USER_TARGETS) "app_user" else "device",
                        state?.let(::JsonPrimitive)
                    )
                }

                "device_control.set_state",
                "device_control.set_wifi_enabled",
                "device_control.set_mobile_data_enabled" -> {
                    // The two dedicated actions fix the target, while set_state reads it from the
                    // arguments.
                    val target = when (request.action) {
                        "device_control.set_wifi_enabled" -> "wifi"
                        "device_control.set_mobile_data_enabled" -> "mobile_data"
                        else -> request.arguments.target()
                    }
                    // Checked before requireHardware, so a non-root backend is refused even on a
                    // device with telephony.
                    if (target == "mobile_data" && backend !== PrivilegedBackend.ROOT) {
                        throw DeviceActionException(
                            "unsupported_action",
                            "Mobile data control requires a root backend.",
                            null
                        )
                    }
                    requireHardware(target)
                    // The uimode night command built in stateCommand carries no --user option, so
                    // only user 0 is accepted here.
                    if (target == "dark_mode" && userId != 0) {
                        throw DeviceActionException(
                            "unsupported_action",
                            "This system night-mode command does not support selecting the app's Android user.",
                            null
                        )
                    }
                    val enabled = request.arguments.boolean()
                    // The command is built before mutate, so any availability probe that fails
                    // throws before a change is attempted.
                    val command = stateCommand(target, enabled, execution)
                    // observe re-reads the target through readState, giving mutate the state after
                    // the command next to the expected boolean.
                    execution.mutate(
                        expected = JsonPrimitive(enabled),
                        scope = if (target in APP_USER_TARGETS) "app_user" else "device",
                        observe = { readState(target, execution)?.let(::JsonPrimitive) },
                        execute = {
                            execution.run(*command.toTypedArray())
                        }
                    )
                }

                "settings_control.get", "settings_control.put" -> setting(execution)
                else -> displaySound.execute(execution)
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // failed result.
            throw error
        } catch (error: DeviceActionException) {
            // If the exception carries a prebuilt diagnostic result, that result is reused with
            // this request's id, action, code and message written over it. Otherwise a plain
            // failure result is built.
            error.diagnostic
                ?.copy(
                    requestId = execution.request.requestId,
                    action = execution.request.action,
                    code = error.code,
                    message = error.message.orEmpty()
                )
                ?: execution.result(false, error.code, error.message.orEmpty(), null)
        } catch (error: IllegalArgumentException) {
            // Raised by argument parsing, by stateCommand for unknown targets and by the settings
            // validation, and reported with its own message.
            execution.result(false, "invalid_arguments", error.message.orEmpty(), null)
        } catch (_: SecurityException) {
            execution.result(
                false,
                "permission_denied",
                "The system denied access to this device capability.",
                null
            )
        } catch (_: UnsupportedOperationException) {
            execution.result(false, "unsupported_action", "This device does not support the operation.", null)
        }
    }

    /**
     * Returns true or false only when the state is definite. Transitional states, unreadable
     * settings and unknown targets yield null. For example, Wi-Fi in the ENABLING state falls
     * through every branch and ends as null.
     */
    private suspend fun readState(target: String, execution: DeviceActionExecution): Boolean? {
        requireHardware(target)
        try {
            // Each branch returns only on a definite answer. A missing service or an unmatched
            // state value drops out of this when to the shell fallback below.
            when (target) {
                "wifi" -> context.getSystemService(WifiManager::class.java)?.let { wifi ->
                    when (wifi.wifiState) {
                        WifiManager.WIFI_STATE_ENABLED -> return true
                        WifiManager.WIFI_STATE_DISABLED -> return false
                    }
                }

                "mobile_data" -> {
                    // A negative id means there is no default data subscription, so nothing is
                    // queried and the result stays null.
                    val subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId()
                    if (subscriptionId >= 0) {
                        context.getSystemService(TelephonyManager::class.java)
                            ?.createForSubscriptionId(subscriptionId)
                            ?.isDataEnabled?.let { return it }
                    }
                }

                "nfc" -> NfcAdapter.getDefaultAdapter(context)?.let { adapter ->
                    return adapter.isEnabled
                }

                "location" -> context.getSystemService(LocationManager::class.java)?.let { location ->
                    return location.isLocationEnabled
                }

                "airplane_mode" -> {
                    // The default of -1 stands in for a missing setting. Any value other than 0 or
                    // 1 leaves the state unknown; the same applies to the two settings reads
                    // below.
                    when (
                        Settings.Global.getInt(
                            context.contentResolver,
                            Settings.Global.AIRPLANE_MODE_ON,
                            -1
                        )
                    ) {
                        0 -> return false
                        1 -> return true
                    }
                }

                "bluetooth" -> context.getSystemService(BluetoothManager::class.java)
                    ?.adapter
                    ?.let { adapter ->
                        when (adapter.state) {
                            BluetoothAdapter.STATE_OFF -> return false
                            BluetoothAdapter.STATE_ON -> return true
                        }
                    }

                "auto_rotate" -> {
                    when (
                        Settings.System.getInt(
                            context.contentResolver,
                            Settings.System.ACCELEROMETER_ROTATION,
                            -1
                        )
                    ) {
                        0 -> return false
                        1 -> return true
                    }
                }

                "auto_brightness" -> {
                    when (
                        Settings.System.getInt(
                            context.contentResolver,
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            -1
                        )
                    ) {
                        0 -> return false
                        1 -> return true
                    }
                }

                "dark_mode" -> {
                    context.getSystemService(UiModeManager::class.java)?.let { manager ->
                        when (manager.nightMode) {
                            UiModeManager.MODE_NIGHT_NO -> return false
                            UiModeManager.MODE_NIGHT_YES -> return true
                        }
                    }
                }

                "battery_saver" -> context.getSystemService(PowerManager::class.java)
                    ?.let { return it.isPowerSaveMode }
            }
        } catch (_: SecurityException) {
            // Fall through to the shell-based queries below.
        }
        // Only nfc and bluetooth have shell fallbacks, and every other target ends as null here.
        return when (target) {
            "nfc" -> execution.run("cmd", "nfc", "status").takeIf { it.success }
                ?.stdout
                ?.trim()
                ?.let {
                    when {
                        // The trimmed output must match exactly, so any other wording gives null.
                        it == "Nfc is enabled" -> true
                        it == "Nfc is disabled" -> false
                        else -> null
                    }
                }

            "bluetooth" -> {
                val dump = execution.run("dumpsys", "bluetooth_manager")
                // Truncated dump output is not parsed, because the state line could have been cut
                // off.
                if (dump.success && dump.data["truncated"] != "true") {
                    // Accepts either the word form or the numeric BluetoothAdapter states, 10 for
                    // STATE_OFF and 12 for STATE_ON, on a line of its own.
                    @Suppress("RegExpRedundantEscape")
                    val value = Regex("(?m)^\\s*state:\\s*(ON|OFF|10|12)\\s*$")
                        .find(dump.stdout)
                        ?.groupValues
                        ?.get(1)
                    when (value) {
                        "10", "OFF" -> false
                        "12", "ON" -> true
                        else -> null
                    }
                } else {
                    null
                }
            }

            else -> null
        }
    }

    /**
     * Targets with no mapped feature, such as dark_mode or battery_saver, return without any
     * check.
     */
    private fun requireHardware(target: String) {
        val feature = when (target) {
            "wifi" -> PackageManager.FEATURE_WIFI
            "nfc" -> PackageManager.FEATURE_NFC
            "location" -> PackageManager.FEATURE_LOCATION
            "bluetooth" -> PackageManager.FEATURE_BLUETOOTH
            "mobile_data" -> PackageManager.FEATURE_TELEPHONY
            else -> return
        }
        if (!context.packageManager.hasSystemFeature(feature)) {
            throw DeviceActionException("unsupported_action", "The device does not support $target.", null)
        }
    }

    /**
     * Validation runs in a fixed order: namespace, key, user, then value. Any failure raises
     * IllegalArgumentException, which execute maps to invalid_arguments.
     */
    private suspend fun setting(execution: DeviceActionExecution): PrivilegedResult {
        val arguments = execution.request.arguments
        // Missing or non-string arguments become empty strings, which then fail the checks below.
        val namespace = arguments["namespace"] as? String ?: ""
        val key = arguments["key"] as? String ?: ""
        if (namespace !in setOf("system", "secure", "global")) {
            throw IllegalArgumentException("Unsupported settings namespace.")
        }
        // The key may contain only letters, digits, underscore, dot, colon and hyphen. An empty
        // key fails because the pattern requires at least one character.
        if (!key.matches(Regex("^[A-Za-z0-9_.:-]+$"))) {
            throw IllegalArgumentException("Invalid settings key.")
        }
        val requestedUser = arguments["userId"] as? String
        // userId is optional, but if present it must parse to this controller's user. For example,
        // "10" with userId 0 is rejected, and so is any non-numeric text.
        if (requestedUser != null && requestedUser.toIntOrNull() != userId) {
            throw IllegalArgumentException("Cross-user settings access is not supported.")
        }
        // Global settings are device-wide, while system and secure settings belong to a user.
        val scope = if (namespace == "global") "device" else "app_user"
        return when (execution.request.action) {
            "settings_control.get" -> {
                val value = settingRead(execution, namespace, key)
                // data.value holds the setting's text, or an empty string when it is unset or
                // unreadable.
                execution.query(scope, value)
                    .copy(data = mapOf("value" to ((value as? JsonPrimitive)?.content ?: "")))
            }

            else -> {
                val value = arguments["value"] as? String
                    ?: throw IllegalArgumentException("value is required.")
                // Values longer than 2000 characters are rejected before any command runs.
                if (value.length > 2000) throw IllegalArgumentException("Settings value is too long.")
                // The value is passed as its own argument to settings put. observe reads the
                // setting back for comparison with the expected string.
                execution.mutate(
                    expected = JsonPrimitive(value),
                    scope = scope,
                    observe = { settingRead(execution, namespace, key) },
                    execute = {
                        execution.run("settings", "--user", userId.toString(), "put", namespace, key, value)
                    }
                )
            }
        }
    }

    private suspend fun settingRead(
        execution: DeviceActionExecution,
        namespace: String,
        key: String
    ): JsonElement? {
        val result = execution.run(
            "settings", "--user", userId.toString(), "get", namespace, key
        )
        // Failed or truncated output gives null. One trailing newline is stripped, and the literal
        // text null counts as unset, so for example "1\n" becomes "1" and "null\n" becomes null.
        return result.takeIf { it.success && it.data["truncated"] != "true" }
            ?.stdout
            ?.removeSuffix("\n")
            ?.takeIf { it != "null" }
            ?.let(::JsonPrimitive)
    }

    private suspend fun stateCommand(
        target: String,
        enabled: Boolean,
        execution: DeviceActionExecution
    ): List<String> {
        // The "1"/"0" form is what the settings writes and the power set-mode command take.
        val value = if (enabled) "1" else "0"
        val command = when (target) {
            "wifi" -> if (execution.supports("wifi", "set-wifi-enabled")) {
                listOf("cmd", "wifi", "set-wifi-enabled", if (enabled) "enabled" else "disabled")
            } else {
                listOf("svc", "wifi", if (enabled) "enable" else "disable")
            }

            "bluetooth" -> listOf("cmd", "bluetooth_manager", if (enabled) "enable" else "disable")
            "mobile_data" -> listOf("svc", "data", if (enabled) "enable" else "disable")
            "nfc" -> listOf("cmd", "nfc", if (enabled) "enable-nfc" else "disable-nfc")
            "location" ->
                listOf("cmd", "location", "set-location-enabled", enabled.toString(), "--user", userId.toString())

            "airplane_mode" ->
                listOf("cmd", "connectivity", "airplane-mode", if (enabled) "enable" else "disable")

            "auto_rotate" ->
                listOf("settings", "--user", userId.toString(), "put", "system", "accelerometer_rotation", value)

            "auto_brightness" ->
                listOf("settings", "--user", userId.toString(), "put", "system", "screen_brightness_mode", value)

            "dark_mode" -> listOf("cmd", "uimode", "night", if (enabled) "yes" else "no")
            "battery_saver" -> listOf("cmd", "power", "set-mode", value)
            else -> throw IllegalArgumentException("Unsupported device state.")
        }
        // For cmd commands, the service and subcommand at positions 1 and 2 are checked, for
        // example "nfc" and "enable-nfc". Commands built with settings are not probed.
        if (command.first() == "cmd") execution.requireCommand(command[1], command[2])
        if (command.first() == "svc") {
            // The combined stdout and stderr of svc help must mention the service as a whole word,
            // for example "data". The word boundaries keep it from matching inside a longer word.
            val help = execution.run("svc", "help")
            val capability = help.stdout + help.stderr
            if (!Regex("\\b${command[1]}\\b").containsMatchIn(capability)) {
                throw DeviceActionException(
                    "unsupported_action",
                    "This system does not provide svc/${command[1]}.",
                    null
                )
            }
        }
        return command
    }

    companion object {
        /**
         * Targets whose results are scoped to the app's user instead of the whole device.
         */
        private val APP_USER_TARGETS = setOf(
            "location", "dark_mode", "auto_rotate", "auto_brightness"
        )
        /**
         * Every action this controller accepts, including those handled by
         * PrivilegedDisplaySoundControls.
         */
        val actions = setOf(
            "settings_control.get", "settings_control.put",
            "device_control.get_state", "device_control.set_state", "device_control.set_wifi_enabled",
            "device_control.set_mobile_data_enabled", "device_control.get_display", "device_control.set_brightness",
            "device_control.set_screen_timeout", "device_control.get_sound", "device_control.set_volume",
            "device_control.set_do_not_disturb"
        )
        /**
         * Exposes the policy's device-state target set next to actions.
         */
        val targets = PrivilegedActionPolicy.deviceStateTargets
    }
}
