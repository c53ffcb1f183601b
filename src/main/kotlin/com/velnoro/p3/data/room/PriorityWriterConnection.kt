package com.velnoro.p3.data.room

import androidx.room3.RoomDatabase
import androidx.room3.Transactor
import androidx.room3.useWriterConnection

// Runs Room's writer connection inside the database's write priority when it has one.
suspend fun <R> RoomDatabase.useWriterConnection(
    block: suspend (Transactor) -> R,
): R {
    // Only AppDatabase carries a write priority; any other RoomDatabase uses the writer connection
    // directly.
    val writePriority = (this as? AppDatabase)?.writePriority
    if (writePriority != null) {
        return writePriority.around { this.useWriterConnection(block) }
    }
    return this.useWriterConnection(block)
}
