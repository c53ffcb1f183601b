/*
 * Runs the held block in an immediate transaction on the given transactor, so SQLite takes its
 * write lock at the start, and returns the block's result.
 */
package com.velnoro.p3.data.room

import androidx.room3.Transactor
import androidx.room3.immediateTransaction

@JvmInline
internal value class WriteTransactionRunner(
    private val block: suspend () -> Any?,
) {
    suspend operator fun invoke(transactor: Transactor): Any? =
        transactor.immediateTransaction {
            WriteTransactionBlock(block).invoke(this)
        }
}
