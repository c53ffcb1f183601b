/*
 * Forwards a batch merge to trackMergeOps, passing the facade and the progress callback along.
 */
package com.velnoro.p3.data.room

internal suspend fun TangleRepositoryFacade.mergeTracksBatchOperation(
    specs: List<Pair<List<Long>, Long>>, onProgress: (Int, Int) -> Unit
): Int = trackMergeOps.mergeTracksBatch(specs, this, onProgress)
