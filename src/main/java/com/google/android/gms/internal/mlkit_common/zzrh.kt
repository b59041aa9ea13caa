// Stand-in for the shrinker's holder of Room's column lookup (no library on the class path has it): the Room
// query bodies of io/ktor/server/engine/ShutdownHookLambda.kt call it; it hands on to androidx.room.util.
package com.google.android.gms.internal.mlkit_common

import androidx.sqlite.SQLiteStatement

object zzrh {
    fun getColumnIndexOrThrow(stmt: SQLiteStatement, name: String): Int = androidx.room.util.getColumnIndexOrThrow(stmt, name)
}
