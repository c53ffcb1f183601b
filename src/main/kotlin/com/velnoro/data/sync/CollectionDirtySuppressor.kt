package com.velnoro.data.sync

import androidx.room3.PooledConnection
import androidx.room3.TransactionScope
import androidx.room3.executeSQL
import androidx.room3.immediateTransaction

import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.useWriterConnection

/**
 * Runs writes with the `collection_dirty_suppress` flag row set, so they are
 * not recorded as collection_dirty changes.
 */
internal object CollectionDirtySuppressor {
    /**
     * Sets `collection_dirty_suppress` on the connection behind [scope], runs [block]
     * and clears the flag again, also when [block] throws.
     */
    suspend fun <R> withSuppressedDirty(scope: TransactionScope<*>, block: suspend () -> R): R {
        // The cast throws ClassCastException if the scope is not a PooledConnection.
        val connection = scope as PooledConnection
        // INSERT OR REPLACE with the fixed id 1 keeps a single flag row, even if it is already
        // set.
        connection.executeSQL(
            "INSERT OR REPLACE INTO collection_dirty_suppress (id) VALUES (1)",
        )
        try {
            return block()
        } finally {
            // Cleared in finally so a throwing block never leaves later writes untracked.
            connection.executeSQL("DELETE FROM collection_dirty_suppress")
        }
    }

    /**
     * Runs [block] in an immediate transaction on the writer connection of [db]
     * with dirty tracking suppressed.
     */
    suspend fun <R> useWriterTransaction(db: AppDatabase, block: suspend () -> R): R =
        db.useWriterConnection { transactor ->
            transactor.immediateTransaction {
                withSuppressedDirty(this, block)
            }
        }
}
