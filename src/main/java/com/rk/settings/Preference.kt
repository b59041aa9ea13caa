package com.rk.settings

import android.content.Context
import android.content.SharedPreferences
import com.rk.libcommons.application

/** The terminal's settings, kept in the app's "Settings" preferences. */
object Preference {
    private val preferences: SharedPreferences
        get() = application!!.getSharedPreferences("Settings", Context.MODE_PRIVATE)

    fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    fun setInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()
}
