/*
 * Handles device-control requests that read or change sound and display state. These include
 * stream volumes, ringer mode, Do Not Disturb, brightness, auto-brightness, auto-rotate and screen
 * timeout. execute routes each action name to its handler. Reads are returned through
 * execution.query under a scope. Each write goes through execution.mutate, which receives the
 * expected JSON value and a function that reads the current state back. Volume is set directly
 * through AudioManager, while brightness, screen timeout and Do Not Disturb are changed with shell
 * commands passed to execution.run.
 */
package cn.com.cyvera.baselib.privileged

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlin.math.abs
import kotlin.math.roundToInt

internal class PrivilegedDisplaySoundControls(val context: Context) {
    companion object {
        /**
         * Maps request stream names to AudioManager stream constants. The map keeps insertion
         * order, so get_sound lists streams in this order. set_volume rejects any name that is not
         * a key here.
         */
        val streams = mapOf(
            "media" to AudioManager.STREAM_MUSIC,
            "alarm" to AudioManager.STREAM_ALARM,
            "ring" to AudioManager.STREAM_RING,
            "notification" to AudioManager.STREAM_NOTIFICATION,
            "voice_call" to AudioManager.STREAM_VOICE_CALL,
            "system" to AudioManager.STREAM_SYSTEM,
        )

        // Values of the global "zen_mode" setting.
        val zenModes = mapOf(
            "off" to 0,
            "priority" to 1,
            "silent" to 2,
            "alarms" to 3,
        )
    }

    /**
     * Unknown actions return an unsupported_action result instead of throwing, while an unknown
     * stream or mode throws IllegalArgumentException.
     */
    suspend fun execute(execution: DeviceActionExecution): PrivilegedResult {
        val arguments = execution.request.arguments
        return when (execution.request.action) {
            "device_control.get_sound" -> {
                val audio = context.getSystemService(AudioManager::class.java)
                    ?: return execution.result(false, "unsupported_action", "The audio service is unavailable.", null)
                execution.query("device", buildJsonObject {
                    put("ringerMode", audio.ringerMode)
                    // A zen_mode outside 0..3 is reported as JSON null, including the -1 default
                    // returned when the setting is absent.
                    put("doNotDisturb", Settings.Global.getInt(
                        context.contentResolver,
                        "zen_mode",
                        -1,
                    ).takeIf { it in 0..3 }?.let(::JsonPrimitive) ?: JsonNull)
                    put("streams", buildJsonObject {
                        streams.forEach { (name, stream) ->
                            put(name, buildJsonObject {
                                // Levels are raw volume indexes in the stream's own
                                // minLevel..maxLevel range, not percentages.
                                put("level", audio.getStreamVolume(stream))
                                put("minLevel", audio.getStreamMinVolume(stream))
                                put("maxLevel", audio.getStreamMaxVolume(stream))
                            })
                        }
                    })
                })
            }

            "device_control.set_volume" -> {
                val name = arguments["stream"]
                val stream = streams[name]
                    ?: throw IllegalArgumentException("Unsupported volume stream.")
                val percent = arguments.integer("percent", 0..100)
                val audio = context.getSystemService(AudioManager::class.java)
                    ?: return execution.result(false, "unsupported_action", "The audio service is unavailable.", null)
                val minimum = audio.getStreamMinVolume(stream)
                val maximum = audio.getStreamMaxVolume(stream)
                // Fails with IllegalArgumentException if the stream reports a negative minimum or
                // a maximum below its minimum.
                require(percent in 0..100 && minimum >= 0 && maximum >= minimum)
                // Maps the percentage linearly onto the stream's index range. For example, min 0,
                // max 15 and 50 percent gives 7.5, which rounds to 8. Min 1, max 7 and 33 percent
                // gives 2.98, which rounds to 3.
                val level = (minimum + (maximum - minimum) * percent / 100.0)
                    .roundToInt()
                    .coerceIn(minimum, maximum)
                execution.mutate(
                    expected = JsonPrimitive(level),
                    observe = streamVolumeUndo(audio, stream),
                ) {
                    // Flags 0 asks for no volume UI or sound feedback.
                    audio.setStreamVolume(stream, level, 0)
                    PrivilegedResult(
                        requestId = execution.request.requestId,
                        action = execution.request.action,
                        success = true,
                        code = "ok",
                        message = "Volume request submitted.",
                    )
                }
            }

            "device_control.get_display" -> {
                // Brightness comes from the display shell command and the other values from
                // Settings.System. Each value that cannot be read becomes null.
                execution.query("app_user", buildJsonObject {
                    put("brightnessPercent", brightness(execution)
                        ?.let(::JsonPrimitive)
                        ?: JsonNull)
                    put("autoBrightness", booleanSetting(Settings.System.SCREEN_BRIGHTNESS_MODE))
                    put("autoRotate", booleanSetting(Settings.System.ACCELEROMETER_ROTATION))
                    put("screenTimeoutSeconds", timeout()?.let(::JsonPrimitive) ?: JsonNull)
                })
            }

            "device_control.set_brightness" ->
                setBrightness(execution)

            "device_control.set_screen_timeout" -> {
                // The expected value is in seconds because timeout() converts the stored
                // milliseconds back to seconds. For example, 30 seconds is written as "30000".
                val seconds = arguments.integer("seconds", 15..1800)
                execution.mutate(
                    expected = JsonPrimitive(seconds),
                    scope = "app_user",
                    { timeout()?.let(::JsonPrimitive) },
                ) {
                    // Writes the setting through the settings command for the request's user, not
                    // through this context's content resolver.
                    execution.run(
                        "settings",
                        "--user",
                        execution.userId.toString(),
                        "put",
                        "system",
                        Settings.System.SCREEN_OFF_TIMEOUT,
                        (seconds * 1000L).toString(),
                    )
                }
            }

            "device_control.set_do_not_disturb" -> dnd(execution)

            else -> execution.result(
                false,
                "unsupported_action",
                "Unsupported display or sound action.",
                null,
            )
        }
    }

    /**
     * Validates the percentage and checks that the display command is available before changing
     * anything. It then returns unsupported_action when the current brightness cannot be read,
     * because no change could be confirmed.
     */
    suspend fun setBrightness(execution: DeviceActionExecution): PrivilegedResult {
        val percent = execution.request.arguments.integer("percent", 0..100)
        execution.requireCommand("display", "set-brightness")
        if (brightness(execution) == null) {
            return execution.result(
                false,
                "unsupported_action",
                "This system does not provide a readable normalized brightness value.",
                null,
            )
        }
        // Read-back within one percent counts as a match, because the normalized brightness may
        // not return exactly the requested value.
        return execution.mutate(
            expected = JsonPrimitive(percent),
            scope = "device",
            observe = setBrightnessMutation(this, execution),
            brightnessReadback(percent),
        ) {
            // The command takes a fraction, so 40 percent is sent as "0.4".
            execution.run(
                "cmd",
                "display",
                "set-brightness",
                (percent / 100.0).toString(),
            )
        }
    }

    /**
     * Only 0 and 1 become booleans. Any other value, including the -1 returned for a missing
     * setting, becomes JSON null.
     */
    fun booleanSetting(name: String): JsonPrimitive =
        when (Settings.System.getInt(context.contentResolver, name, -1)) {
            0 -> JsonPrimitive(false)
            1 -> JsonPrimitive(true)
            else -> JsonNull
        }

    /**
     * A missing or negative timeout gives null. Milliseconds are truncated to whole seconds, so
     * 30500 becomes 30.
     */
    fun timeout(): Long? =
        Settings.System.getLong(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1L)
            .takeIf { it >= 0 }
            ?.div(1000L)

    // Normalized brightness (0.0..1.0) reported by the display service, as a percentage.
    suspend fun brightness(execution: DeviceActionExecution): Double? {
        // Returns null when the command fails or its output is marked truncated. Otherwise the
        // output must parse to a finite number in 0.0..1.0, so "0.42\n" becomes 42.0.
        val result = execution.run("cmd", "display", "get-brightness")
        if (
            !result.success ||
            result.data["truncated"] == "true"
        ) return null
        return result.stdout.trim()
            .toDoubleOrNull()
            ?.takeIf(Double::isFinite)
            ?.takeIf { it in 0.0..1.0 }
            ?.times(100.0)
    }

    suspend fun dnd(execution: DeviceActionExecution): PrivilegedResult {
        val modeName = execution.request.arguments["mode"]
        val zenMode = zenModes[modeName]
            ?: throw IllegalArgumentException("mode must be off, priority, silent or alarms.")
        // The shell command names the modes differently: "off" becomes "all" and "silent" becomes
        // "none", while "priority" and "alarms" pass through. modeName is non-null here because
        // the zenModes lookup above succeeded.
        val shellMode = when (modeName) {
            "off" -> "all"
            "silent" -> "none"
            else -> modeName!!
        }
        execution.requireCommand("notification", "set_dnd")
        // Compares the numeric zen_mode, such as 2 for "silent", against the global setting read
        // back after the command. Values outside 0..3 read back as null.
        return execution.mutate(
            expected = JsonPrimitive(zenMode),
            observe = {
                Settings.Global.getInt(
                    context.contentResolver,
                    "zen_mode",
                    -1,
                ).takeIf { it in 0..3 }?.let(::JsonPrimitive)
            },
        ) {
            execution.run("cmd", "notification", "set_dnd", shellMode)
        }
    }
}

/** Reads the stream's volume index, the state set_volume waits for. */
internal fun streamVolumeUndo(audio: AudioManager, stream: Int): suspend () -> JsonElement? =
    { streamVolume(audio, stream) }

/** Reads the brightness percentage the display service reports. */
internal fun setBrightnessMutation(
    controls: PrivilegedDisplaySoundControls,
    execution: DeviceActionExecution
): suspend () -> JsonElement? = { controls.brightness(execution)?.let(::JsonPrimitive) }

/** The read-back brightness matches when it is within one percent of the requested value. */
internal fun brightnessReadback(percent: Int): (JsonElement?) -> Boolean =
    { value -> (value as? JsonPrimitive)?.doubleOrNull?.let { abs(it - percent) < 1.0 } == true }
