package com.dortatia.sqflite

import cn.com.cyvera.bot.start.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqflitePluginTest {
    private val dart = DartSide()

    private fun call(method: String, arguments: Map<String, Any?>) = dart.call(SqflitePlugin.CHANNEL, method, HashMap(arguments), 10_000)

    private fun open(path: String) = (call("openDatabase", mapOf("path" to path)).result as Map<*, *>)["id"]

    @Test
    fun aTransactionStaysOnItsWorkerAndTheQueryReadsItsRows() {
        val id = open("notes.db")
        val other = open("other.db")
        for (sql in listOf("CREATE TABLE note (id INTEGER PRIMARY KEY, text TEXT, score REAL)", "BEGIN")) {
            assertEquals(null, call("execute", mapOf("id" to id, "sql" to sql)).code)
        }
        // The worker holding the transaction is busy with the other database when the inserts come:
        // they must wait for it rather than go to the idle worker.
        val slow = dart.send(SqflitePlugin.CHANNEL, "query", hashMapOf("id" to other,
            "sql" to "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 1000000) SELECT count(*) FROM n"))
        repeat(4) {
            assertEquals(null, call("execute", mapOf("id" to id, "sql" to "INSERT INTO note (text, score) VALUES (?, ?)", "arguments" to listOf("n$it", it * 0.5))).code)
        }
        assertEquals(null, call("execute", mapOf("id" to id, "sql" to "COMMIT")).code)
        dart.waitFor(10_000) { slow() != null }
        assertEquals(listOf(listOf(1_000_000L)), (slow()!!.result as Map<*, *>)["rows"])
        val rows = call("query", mapOf("id" to id, "sql" to "SELECT id, text, score FROM note WHERE score >= ? ORDER BY id", "arguments" to listOf(1))).result
        assertEquals(mapOf("columns" to listOf("id", "text", "score"), "rows" to listOf(listOf(3L, "n2", 1.0), listOf(4L, "n3", 1.5))), rows)
        assertEquals("sqlite_error", call("query", mapOf("id" to id, "sql" to "SELECT nothing FROM note")).code)
    }
}
