package com.velnoro.p3.data.room.operations

import androidx.room3.Transactor
import androidx.room3.immediateTransaction

/**
 * Runs [block] inside an immediate (write) transaction on this transactor.
 */
internal suspend fun <R> Transactor.inWriteTransaction(block: suspend () -> R): R =
    immediateTransaction { block() }
