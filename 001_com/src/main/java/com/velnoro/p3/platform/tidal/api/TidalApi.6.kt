package com.velnoro.p3.platform.tidal.api

import com.velnoro.djlibrary.domain.core.Settings
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.tidal.models.TidalTrack

class TidalApi(
    private val httpClient: RetryingHttpClient,
    private val settings: Settings,
) : SearchProvider {

    /**
     * Runs the unavailable-track lookup for a batch of track ids with an access token.
     */
    suspend fun findUnstreamableTrackIds(ids: Collection<String>): Set<String> =
        runWithAuth { token ->
            val distinct = ids.filter { it.isNotBlank() }.distinct()
            if (distinct.isEmpty()) return@runWithAuth emptySet<String>()

            val tracks = fetchTracks(token, distinct)
            val present = tracks.associateBy { it.id }

            distinct.filterTo(LinkedHashSet()) { id ->
                val t = present[id] ?: return@filterTo true
                when (t.streamable) {
                    false -> true
                    true, null -> false
                }
            }
        }

    /**
     * Returns the ids from a batch of track ids that are either not found or marked
     * `streamable == false`. Blank ids are ignored.
     */
    override suspend fun getUnavailableTrackIds(ids: Collection<String>): Set<String> {
        val distinct = ids.filter { it.isNotBlank() }.distinct()
        // This check runs before runWithAuth, so an empty or all-blank batch returns without
        // requesting a token.
        if (distinct.isEmpty()) return emptySet()

        val tracks: List<TidalTrack> = runWithAuth { token -> fetchTracks(token, distinct) }
        // If several tracks share an id, the last one wins.
        val present = tracks.associateBy { it.id }

        // LinkedHashSet keeps the result in first-seen input order.
        return distinct.filterTo(LinkedHashSet()) { id ->
            val t = present[id] ?: return@filterTo true
            // A null streamable flag counts as available; only an explicit false marks the track
            // unavailable.
            when (t.streamable) {
                false -> true
                true, null -> false
            }
        }
    }
}
