package cn.com.cyvera.baselib.privileged

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Keeps the first [limit] bytes of a process stream; anything past them is dropped and marks it truncated. */
class OutputCollector(private val limit: Int = 256 * 1024) {
    private val bytes = ByteArrayOutputStream()

    @Volatile
    var truncated = false
        private set

    @Synchronized
    fun append(buffer: ByteArray, count: Int) {
        val room = (limit - bytes.size()).coerceAtLeast(0)
        if (count > room) truncated = true
        bytes.write(buffer, 0, minOf(count, room))
    }

    @Synchronized
    fun text(): String = bytes.toString(Charsets.UTF_8.name())
}

/** Copies the stream until its end; a stream closed under it (the process was stopped) just ends the copy. */
fun copyStream(input: InputStream, output: OutputCollector) {
    val buffer = ByteArray(8192)
    try {
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return
            output.append(buffer, count)
        }
    } catch (_: IOException) {
    }
}
