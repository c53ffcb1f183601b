/*
 * Merges the specs in chunks of 50, runs each chunk in its own write transaction, and sums the
 * counts.
 */
package com.velnoro.p3.data.room

internal class MergeExactDuplicatesRunner(
    private val specs: List<Pair<List<Long>, Long>>,
    private val facade: TangleRepositoryFacade,
) {
    suspend operator fun invoke(): Int {
        var total = 0
        // For example, 120 specs give three transactions of 50, 50 and 20, while an empty list
        // runs none and returns 0.
        specs.chunked(50).forEach { chunk ->
            total +=
                facade.inWriteTransaction {
                    MergeExactDuplicatesChunk(facade, chunk).invoke()
                }
        }
        return total
    }
}
