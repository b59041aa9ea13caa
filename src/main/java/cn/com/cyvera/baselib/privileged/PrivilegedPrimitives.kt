package cn.com.cyvera.baselib.privileged

/** The actions the agent's android_privileged_action tool offers, by their action names. */
enum class PrivilegedPrimitives(val action: String) {
    SHELL_EXEC("shell.exec"),
    SETTINGS_GET("settings_control.get"),
    SETTINGS_PUT("settings_control.put"),
    GET_STATE("device_control.get_state"),
    SET_STATE("device_control.set_state"),
    SET_WIFI_ENABLED("device_control.set_wifi_enabled"),
    SET_MOBILE_DATA_ENABLED("device_control.set_mobile_data_enabled"),
    GET_DISPLAY("device_control.get_display"),
    SET_BRIGHTNESS("device_control.set_brightness"),
    SET_SCREEN_TIMEOUT("device_control.set_screen_timeout"),
    GET_SOUND("device_control.get_sound"),
    SET_VOLUME("device_control.set_volume"),
    SET_DO_NOT_DISTURB("device_control.set_do_not_disturb"),
}
