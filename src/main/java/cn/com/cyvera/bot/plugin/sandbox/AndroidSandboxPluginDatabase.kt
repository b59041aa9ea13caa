package cn.com.cyvera.bot.plugin.sandbox

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import cn.com.cyvera.bot.plugin.OmniPluginPlatformFunction
import java.io.Closeable
import java.io.File
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A sandbox plugin's own SQLite database, on which its database commands run. Tables and columns
 * must be plain identifiers; values are always bound as parameters. Update and Delete address a
 * row by its id column.
 */
class AndroidSandboxPluginDatabase(private val database: SQLiteDatabase) : Closeable {
    /** Runs the schema's statements once, when the database is new (user_version 0). */
    fun applySchema(sql: String) {
        if (database.version != 0) return
        database.beginTransaction()
        try {
            sql.split(';').map(String::trim).filter(String::isNotEmpty).forEach(database::execSQL)
            database.version = 1
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun execute(command: SandboxPluginCommand): JsonObject = when (command) {
        is SandboxPluginCommand.Query -> {
            val where = command.where.onEach { identifier(it.key) }
            val clause = where.entries.joinToString(" AND ") { OmniPluginPlatformFunction(14)(it) as String }
            val order = command.orderBy?.trim()?.takeIf { it.isNotEmpty() }?.also {
                require(ORDER_BY.matches(it)) { "Invalid orderBy: $it" }
            }
            val sql = "SELECT * FROM ${identifier(command.table)}" +
                (if (clause.isEmpty()) "" else " WHERE $clause") +
                (order?.let { " ORDER BY $it" } ?: "") +
                " LIMIT ${command.limit.coerceIn(1, MAX_ROWS)}"
            val args = where.values.filterNotNull().map(::text).toTypedArray()
            database.rawQuery(sql, args).use { cursor ->
                buildJsonObject { put("rows", buildJsonArray { while (cursor.moveToNext()) add(row(cursor)) }) }
            }
        }
        is SandboxPluginCommand.Insert ->
            buildJsonObject { put("id", database.insertOrThrow(identifier(command.table), null, values(command.values))) }
        is SandboxPluginCommand.Update ->
            buildJsonObject { put("updated", database.update(identifier(command.table), values(command.values), "id = ?", arrayOf(text(command.id)))) }
        is SandboxPluginCommand.Delete ->
            buildJsonObject { put("deleted", database.delete(identifier(command.table), "id = ?", arrayOf(text(command.id)))) }
        is SandboxPluginCommand.CheckProject, is SandboxPluginCommand.PublishProject ->
            throw IllegalArgumentException("Not a database command: ${command::class.simpleName}")
    }

    override fun close() = database.close()

    private fun row(cursor: Cursor): JsonObject = JsonObject(
        (0 until cursor.columnCount).associate { index ->
            cursor.getColumnName(index) to when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> JsonNull
                Cursor.FIELD_TYPE_INTEGER -> JsonPrimitive(cursor.getLong(index))
                Cursor.FIELD_TYPE_FLOAT -> JsonPrimitive(cursor.getDouble(index))
                else -> JsonPrimitive(cursor.getString(index))
            }
        }
    )

    private fun values(map: Map<String, Any?>) = ContentValues().apply {
        for ((key, value) in map) {
            val column = identifier(key)
            when (value) {
                null -> putNull(column)
                is Boolean -> put(column, if (value) 1 else 0)
                is Int, is Long -> put(column, (value as Number).toLong())
                is Number -> put(column, value.toDouble())
                else -> put(column, value.toString())
            }
        }
    }

    private fun text(value: Any?): String = when (value) {
        is Boolean -> if (value) "1" else "0"
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    private fun identifier(name: String): String = name.also { require(IDENTIFIER.matches(it)) { "Invalid name: $it" } }

    companion object {
        private val IDENTIFIER = Regex("^[A-Za-z_][A-Za-z0-9_]*$")
        private val ORDER_BY = Regex("^[A-Za-z_][A-Za-z0-9_]*( (?i:asc|desc))?$")
        private const val MAX_ROWS = 500

        /** The database of the plugin kept in directory (data/sandbox.db), with the schema at schemaPath applied. */
        fun openIn(directory: File, schemaPath: String?): AndroidSandboxPluginDatabase {
            val file = File(directory, "data/sandbox.db").apply { parentFile?.mkdirs() }
            val database = AndroidSandboxPluginDatabaseFactory.open(file)
            try {
                schemaPath?.let { File(directory, it) }?.takeIf { it.isFile }?.let { database.applySchema(it.readText()) }
            } catch (e: Throwable) {
                database.close()
                throw e
            }
            return database
        }
    }
}
