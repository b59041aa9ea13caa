/*
 * Stand-in for the Android side of Flutter's shared_preferences plugin (not served on Maven): only the
 * members the app calls. As the plugin does, it keeps the Dart side's preferences in the AndroidX
 * DataStore named "FlutterSharedPreferences" (the served datastore-preferences does the work).
 */
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

class SharedPreferencesPlugin(val context: Context)

val Context.sharedPreferencesDataStore: DataStore<Preferences> by preferencesDataStore("FlutterSharedPreferences")
