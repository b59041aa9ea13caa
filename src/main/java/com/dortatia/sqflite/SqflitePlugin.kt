package com.dortatia.sqflite

import android.content.Context
import android.os.Process
import com.mr.flutter.plugin.filepicker.MethodResultWrapper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The sqflite plugin's native side, on the channel "cn.com.cyvera.bot/sqflite": openDatabase {path}
 * (relative to the app's databases folder unless absolute) → {id}; execute {id, sql, arguments} → null;
 * query {id, sql, arguments} → {columns, rows}; closeDatabase {id}. Each call runs on the worker pool;
 * a failure answers "sqlite_error" with SQLite's message.
 */
class SqflitePlugin(private val context: Context) : MethodChannel.MethodCallHandler {
    private val databases = ConcurrentHashMap<Int, Database>()
    private val lastId = AtomicInteger()
    private val pool = DatabaseWorkerPoolImpl("Sqflite", THREAD_COUNT, Process.THREAD_PRIORITY_BACKGROUND).also { it.start() }

    fun setChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val wrapper = MethodResultWrapper(result)
        val sql = call.argument<String>("sql").orEmpty()
        val arguments = call.argument<List<Any?>>("arguments").orEmpty()
        when (call.method) {
            "openDatabase" -> {
                val path = call.argument<String>("path").orEmpty()
                val database = Database(if (File(path).isAbsolute) path else context.getDatabasePath(path).path, lastId.incrementAndGet())
                run(wrapper, database) {
                    database.open()
                    databases[database.id] = database
                    mapOf("id" to database.id)
                }
            }
            "execute" -> withDatabase(call, wrapper) { it.execute(sql, arguments); null }
            "query" -> withDatabase(call, wrapper) { it.query(sql, arguments) }
            "closeDatabase" -> withDatabase(call, wrapper) { databases.remove(it.id); it.close(); null }
            else -> wrapper.notImplemented()
        }
    }

    private fun withDatabase(call: MethodCall, wrapper: MethodResultWrapper, task: (Database) -> Any?) {
        val id = call.argument<Number>("id")?.toInt()
        val database = databases[id] ?: return wrapper.error(ERROR_SQLITE, "database_closed $id", null)
        run(wrapper, database) { task(database) }
    }

    private fun run(wrapper: MethodResultWrapper, database: Database, task: () -> Any?) {
        pool.post(database) {
            try {
                wrapper.success(task())
            } catch (e: Exception) {
                wrapper.error(ERROR_SQLITE, e.message ?: e.javaClass.simpleName, null)
            }
        }
    }

    companion object {
        const val CHANNEL = "cn.com.cyvera.bot/sqflite"
        const val ERROR_SQLITE = "sqlite_error"

        /** Two workers: one database's tasks keep their order on one, another database's may run beside. */
        private const val THREAD_COUNT = 2
    }
}
