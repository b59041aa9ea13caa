package com.dortatia.sqflite

import android.os.Handler
import android.os.HandlerThread

/**
 * One thread of the sqflite worker pool: it runs one database task at a time, then tells the pool it is
 * idle (onIdle reads [lastTask] to know which database it just served).
 */
class DatabaseWorker(name: String, priority: Int) {
    private val thread = HandlerThread(name, priority)
    private lateinit var handler: Handler
    lateinit var onIdle: Runnable
    var lastTask: DatabaseTask? = null

    fun start(onIdle: Runnable) {
        thread.start()
        handler = Handler(thread.looper)
        this.onIdle = onIdle
    }

    fun postTask(task: DatabaseTask) {
        handler.post(DatabaseWorkerRunnable(0, this, task))
    }
}
