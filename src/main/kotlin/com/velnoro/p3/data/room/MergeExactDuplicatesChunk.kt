/*
 * Merges one batch of track-id lists, each paired with its survivor id, through the batch restore
 * merge and returns its count.
 */
package com.velnoro.p3.data.room

internal class MergeExactDuplicatesChunk(
    private val facade: TangleRepositoryFacade,
    private val chunk: List<Pair<List<Long>, Long>>,
) {
    suspend operator fun invoke(): Int = facade.trackMergeOps.mergeTracksForRestoreBatch(chunk, facade)
}
