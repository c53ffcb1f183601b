package com.velnoro.app.domain.capture

import com.velnoro.p3.data.room.daos.TrackCaptureProvenanceRow
import com.velnoro.p3.domain.capture.ProgressiveCaptureRow
import kotlinx.coroutines.flow.Flow

/**
 * Persistence queries observed for capture posts: counts, parse rows,
 * track provenance and a per-post parse count.
 */
interface CapturePostStore {
    fun observePendingCount(): Flow<Int>
    fun observeFailedCount(): Flow<Int>
    fun observeParseRows(postId: String?): Flow<List<ProgressiveCaptureRow>>
    fun observeProvenance(): Flow<List<TrackCaptureProvenanceRow>>
    /**
     * One-shot suspend count, unlike the Flow-returning observers above.
     */
    suspend fun countParsesForPost(postId: String?): Int
}
