package com.dortatia.sqflite

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import java.io.File

/**
 * A database the sqflite plugin opened (SQLite through android.database.sqlite). Its work runs on the
 * pool's workers; a transaction begun with "BEGIN" belongs to the worker thread that ran it.
 */
class Database(val path: String, val id: Int) {
    private lateinit var sqliteDatabase: SQLiteDatabase

    val isInTransaction: Boolean
        get() = sqliteDatabase.isOpen && sqliteDatabase.inTransaction()

    fun open() {
        File(path).parentFile?.mkdirs()
        sqliteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY)
    }

    fun execute(sql: String, arguments: List<Any?>) {
        sqliteDatabase.execSQL(sql, arguments.toTypedArray())
    }

    /** The rows as sqflite answers a query: {columns, rows}, each row a list in column order. */
    fun query(sql: String, arguments: List<Any?>): Map<String, Any?> {
        val cursor = sqliteDatabase.rawQueryWithFactory({ _, driver, table, query ->
            arguments.forEachIndexed { index, value -> DatabaseUtils.bindObjectToProgram(query, index + 1, value) }
            SQLiteCursor(driver, table, query)
        }, sql, emptyArray(), "")
        cursor.use {
            val rows = ArrayList<List<Any?>>()
            while (it.moveToNext()) {
                rows.add((0 until it.columnCount).map { column ->
                    when (it.getType(column)) {
                        Cursor.FIELD_TYPE_INTEGER -> it.getLong(column)
                        Cursor.FIELD_TYPE_FLOAT -> it.getDouble(column)
                        Cursor.FIELD_TYPE_STRING -> it.getString(column)
                        Cursor.FIELD_TYPE_BLOB -> it.getBlob(column)
                        else -> null
                    }
                })
            }
            return mapOf("columns" to it.columnNames.toList(), "rows" to rows)
        }
    }

    fun close() {
        sqliteDatabase.close()
    }
}
