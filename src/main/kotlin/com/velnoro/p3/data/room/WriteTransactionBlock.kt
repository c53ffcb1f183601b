/*
 * Holds a suspending block and returns that block's result when invoked with a transaction scope.
 */
package com.velnoro.p3.data.room

import androidx.room3.TransactionScope

@JvmInline
internal value class WriteTransactionBlock(
    private val block: suspend () -> Any?,
) {
    suspend operator fun invoke(scope: TransactionScope<*>): Any? = block()
}
