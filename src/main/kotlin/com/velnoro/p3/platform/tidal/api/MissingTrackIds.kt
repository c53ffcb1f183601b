/*
 * Reports which requested track ids TIDAL does not return, fetching the deduplicated ids in a
 * single call.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.p3.platform.tidal.models.TidalTrack

internal class MissingTrackIds(
    private val ids: Collection<String>,
    private val api: TidalApi,
) {
    suspend fun runWith(bearerToken: String): Set<String> {
        val deduped = ids.distinct()
        val foundIds =
            api
                .fetchTracks(bearerToken, deduped)
                .mapTo(mutableSetOf()) { it.id }
        // For example, ids [a, a, b] where only a comes back yield {b}.
        return deduped.filterNotTo(mutableSetOf()) { it in foundIds }
    }
}
