/*
 * Wraps a block so it runs through CollectionDirtySuppressor.withSuppressedDirty for the given
 * Room transaction scope.
 */
package com.velnoro.domain.sync.collection

import androidx.room3.TransactionScope
import com.velnoro.data.sync.CollectionDirtySuppressor

internal class ImmediateTransactionLambda<T>(
    private val block: suspend () -> T,
) {
    suspend fun runSuspend(scope: TransactionScope<T>): T =
        CollectionDirtySuppressor.withSuppressedDirty(scope) { block() }
}
