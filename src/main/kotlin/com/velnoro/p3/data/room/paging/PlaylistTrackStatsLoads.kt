/*
 * Loads count and duration stats for a playlist query through the track DAO, turning any failure
 * into null so callers can go without stats.
 */
package com.velnoro.p3.data.room.paging

import androidx.room3.RoomRawQuery

import com.velnoro.djlibrary.domain.core.QueryStats

import java.util.concurrent.CancellationException

internal suspend fun fetchCountStats(
    source: PlaylistTrackPagingSource,
    query: RoomRawQuery,
): QueryStats? = try {
    source.trackDao.getQueryStatsRaw(query)
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation still propagates.
    throw e
} catch (e: Exception) {
    null
}

internal suspend fun fetchDurationStats(
    source: PlaylistTrackPagingSource,
    query: RoomRawQuery,
): QueryStats? = try {
    source.trackDao.getQueryStatsRaw(query)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
