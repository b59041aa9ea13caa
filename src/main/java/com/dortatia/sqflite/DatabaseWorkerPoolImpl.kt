package com.dortatia.sqflite

import java.util.LinkedList

/**
 * The sqflite worker pool: tasks wait in order and go to idle workers. While a worker runs a task of a
 * database (or that database is in a transaction it opened), the database's later tasks wait for that
 * worker, so one database's work runs in order and a transaction stays on its thread.
 */
class DatabaseWorkerPoolImpl(private val name: String, private val numberOfWorkers: Int, private val priority: Int) {
    private val waitingList = LinkedList<DatabaseTask>()
    val idleWorkers = HashSet<DatabaseWorker>()
    val busyWorkers = HashSet<DatabaseWorker>()
    val onlyEligibleWorkers = HashMap<Int, DatabaseWorker>()

    @Synchronized
    fun start() {
        repeat(numberOfWorkers) {
            val worker = DatabaseWorker(name + it, priority)
            worker.start(DatabaseWorkerRunnable(this, worker))
            idleWorkers.add(worker)
        }
    }

    @Synchronized
    fun post(database: Database?, runnable: Runnable) {
        waitingList.add(DatabaseTask(database, runnable))
        for (worker in HashSet(idleWorkers)) {
            tryPostingTaskToWorker(worker)
        }
    }

    @Synchronized
    fun tryPostingTaskToWorker(worker: DatabaseWorker) {
        val task = findTaskForWorker(worker) ?: return
        busyWorkers.add(worker)
        idleWorkers.remove(worker)
        task.databaseId?.let { onlyEligibleWorkers[it] = worker }
        worker.postTask(task)
    }

    private fun findTaskForWorker(worker: DatabaseWorker): DatabaseTask? {
        val iterator = waitingList.iterator()
        while (iterator.hasNext()) {
            val task = iterator.next()
            val eligible = task.databaseId?.let { onlyEligibleWorkers[it] }
            if (eligible == null || eligible == worker) {
                iterator.remove()
                return task
            }
        }
        return null
    }
}
