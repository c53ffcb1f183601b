package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.platform.rekordbox.RekordboxTrackResolver
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant

class RekordboxSyncProcessor : SyncBackend {
    private val gateway: RekordboxGateway
    private val trackRepository: TrackRepository
    private val preferencesRepository: PreferencesRepository
    private val availability: RekordboxAvailability
    private val rekordboxTrackRepository: RekordboxTrackRepository?
    private val sourceChecker: RekordboxSourceChecker
    private val clock: Clock
    private var lastSyncAt: Instant? = null
    private val sourceResolver: SourceResolver2
    private val trackResolver: RekordboxTrackResolver

    private class Entry(
        val id: String,
        val alreadyThere: Boolean,
    )

    override suspend fun resolveRekordboxIds(trackIds: List<Long>): Map<Long, String> {
        if (trackIds.isEmpty()) {
            return emptyMap()
        }
        /**
         * Insertion order keeps the results in the order of trackIds.
         */
        val result = LinkedHashMap<Long, String>()
        try {
            gateway.connect()
            for (id in trackIds) {
                // Ids that resolve to nothing are left out rather than mapped to a placeholder.
                val rekordboxId = resolveRekordboxId(id) ?: continue
                result[id] = rekordboxId
            }
        } catch (e: Exception) {
            // Cancellation is rethrown rather than logged, so a cancelled caller stops instead of
            // receiving a partial map.
            if (e is CancellationException) {
                throw e
            }
            // Any other failure is logged, and the ids resolved before it are still returned.
            // Later ids are simply absent.
            SyncLogger.get().error("RekordboxSyncProcessor", e) { describeMaterializeFailure(e) }
        } finally {
            // Runs on success, failure and cancellation, so the connection opened above is never
            // left open.
            gateway.disconnect()
        }
        return result
    }

    override suspend fun findMatchableTrackIds(trackIds: List<Long>): Set<Long> {
        if (trackIds.isEmpty()) {
            return emptySet()
        }
        val result = LinkedHashSet<Long>()
        for (id in trackIds) {
            // Ids with no stored track are skipped.
            val track: EntangledTrack = trackRepository.getTrackById(id) ?: continue
            // Only tracks not yet linked to Rekordbox are checked for a match there.
            if (track.sources.none { it.source is Source.Rekordbox }) {
                if (trackResolver.resolve(track) != null) {
                    result.add(id)
                }
            }
        }
        return result
    }
}
