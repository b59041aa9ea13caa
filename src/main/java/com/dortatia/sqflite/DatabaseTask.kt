package com.dortatia.sqflite

/** A piece of database work waiting for a worker; [database] is null for work on no open database. */
class DatabaseTask(val database: Database?, val runnable: Runnable) {
    val databaseId: Int?
        get() = database?.id
}
