/*
 * Runs a suspending block in a Room immediate transaction, returning its result.
 */
package com.velnoro.p3.data.room.operations

import androidx.room3.Transactor
import androidx.room3.immediateTransaction

internal suspend fun <T> Transactor.runWriteTransaction(block: suspend () -> T): T =
    immediateTransaction { block() }
