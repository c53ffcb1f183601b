package com.velnoro.music.platform

import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.operations.BandcampCopyRekeyOperations
import com.velnoro.p3.data.room.operations.ManualSplitStore
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.search.permalink.BandcampCopyIds
import com.velnoro.platform.search.permalink.CopyIdResolver
import com.velnoro.platform.search.permalink.PermalinkUtils

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Gives Bandcamp "copy" tracks that are still keyed by their permalink their numeric track id.
 *
 * The numeric id comes from the stored copy urls when one matches the permalink, and otherwise
 * from [remoteResolver], with at most [maxLookups] remote lookups per pass. Before a copy is
 * re-keyed, it is merged into any track already stored under that numeric id, unless the two
 * were manually split.
 */
class BandcampCopyIdUpgrader(
    private val sourceTrackDao: SourceTrackDao,
    private val metadataDao: EntityMetadataDao,
    private val manualSplitStore: ManualSplitStore,
    private val trackMerger: TrackRepository,
    private val rekeyOperations: BandcampCopyRekeyOperations,
    private val remoteResolver: CopyIdResolver?,
    // Most remote lookups a single pass may make.
    private val maxLookups: Int = 25,
) {
    /** See [upgradeBandcampCopies]. */
    private val mutex = Mutex()

    /** Resolved once per permalink, so the copies that share one also share the one lookup. */
    private val resolvedByPermalink = mutableMapOf<String, BandcampCopyIds?>()

    /**
     * One pass: upgrades as many Bandcamp copies as it can, and returns how many it did.
     *
     * Serialized with a [Mutex]: a call that arrives during a pass waits for it to finish.
     */
    suspend fun upgradeBandcampCopies(): Int = mutex.withLock {
        val copies = sourceTrackDao.getBandcampCopiesWithLegacyIds()
        // Returns before loading urls or splits when there is nothing to upgrade.
        if (copies.isEmpty()) return@withLock 0

        val candidateIds = copies.map { it.sourceId }.distinct()
        // Keyed by source and permalink. Rows whose url yields no permalink are dropped, and for
        // duplicate keys the last row wins.
        val urls = sourceTrackDao.getBandcampCopyUrls(candidateIds)
            .mapNotNull { row -> PermalinkUtils.extractTrackUrl(row.url)?.let { (row.sourceId to it) to row } }
            .toMap()

        // Loaded once and reused for every track in the pass.
        val splits = manualSplitStore.splitPairs()
        var lookups = 0
        var upgraded = 0

        for (track in copies) {
            // Falls back to the url in the track's metadata when ID_AT_SOURCE holds no permalink.
            val permalink = PermalinkUtils.extractTrackUrl(track.idAtSource)
                ?: PermalinkUtils.extractTrackUrl(findUrlForTrack(track))
                ?: continue

            // Tracks that are part of a manual split are left alone.
            if (contains(splits, track)) continue

            // A stored copy url gives the numeric id without a remote lookup.
            val fromMetadata = urls[track.sourceId to permalink]
            // Stored url first, then the cached result, then a remote lookup. A failed lookup is
            // cached as null, and the in check keeps it from being retried for as long as this
            // upgrader lives.
            val ids = fromMetadata
                ?.let { BandcampCopyIds(trackId = it.idAtSource.toLong(), albumId = null) }
                ?: resolvedByPermalink[permalink]
                ?: if (permalink in resolvedByPermalink || lookups >= maxLookups || remoteResolver == null) {
                    null
                } else {
                    // Only actual remote calls count, so cache hits cost nothing. With maxLookups
                    // 25, the 26th uncached permalink in a pass is skipped and left for a later
                    // pass.
                    lookups++
                    remoteResolver.resolveCopyIds(permalink).also { resolvedByPermalink[permalink] = it }
                }
                ?: continue

            // A forbidden or unsuccessful merge skips the re-key, so the track stays keyed by its
            // permalink.
            if (!mergeTracksIfNeeded(track, ids.trackId.toString(), splits)) continue
            if (
                rekeyOperations.upgrade(track.id, ids.trackId, ids.albumId) ==
                BandcampCopyRekeyOperations.Outcome.Upgraded
            ) {
                // Only an Upgraded outcome counts toward the returned total.
                upgraded++
            }
        }

        if (upgraded > 0) logger.info("BandcampCopyIdUpgrader") { "Gave $upgraded Bandcamp copies their numeric id" }
        upgraded
    }

    /**
     * Merges the track with the one already stored under the numeric id, if any. Returns false
     * only when a manual split forbids the merge.
     */
    private suspend fun mergeTracksIfNeeded(
        track: SourceTrackEntity,
        brokenIdAtSource: String,
        splits: Set<String>,
    ): Boolean {
        // Nothing is stored under the numeric id yet
        val existing = sourceTrackDao.getBySourceAndIdAtSource(
            SourceTypeEntity.Bandcamp, track.sourceId, brokenIdAtSource
        ) ?: return true

        // Already merged
        if (existing.parentTrackId == track.parentTrackId) return true

        val groups = manualSplitStore.identitiesByTrack(
            listOf(existing.parentTrackId, track.parentTrackId)
        )
        // A parent with no recorded identities counts as an empty group.
        val existingGroup = groups[existing.parentTrackId] ?: emptySet()
        val trackGroup = groups[track.parentTrackId] ?: emptySet()
        if (ManualSplitStore.isSplit(splits, existingGroup, trackGroup)) return false

        val pair = Pair(
            first = listOf(existing.parentTrackId, track.parentTrackId),
            second = existing.parentTrackId,
        )
        val merged = trackMerger.mergeTracksBatch(listOf(pair), onProgress = null)
        // Also false when the batch reports anything but exactly one merge, which skips the re-key
        // too.
        return merged == 1
    }
    /**
     * The url stored in this track's metadata, if any.
     */
    private suspend fun findUrlForTrack(
        track: SourceTrackEntity
    ): String? = metadataDao.getMetadataForEntityAtSource(
        MetadataEntityType.Track, track.idAtSource, SourceTypeEntity.Bandcamp, track.sourceId
    ).firstOrNull { it.metaKey == URL_KEY }?.metaValue

    private fun contains(splits: Set<String>, track: SourceTrackEntity): Boolean {
        // A track with no identity cannot be part of a split.
        val identity = ManualSplitStore.identityOf(track) ?: return false
        // Split pairs are two identities joined by |. Matching with the separator stops an
        // identity that is only a prefix of another from counting.
        return splits.any { it.startsWith("$identity|") || it.endsWith("|$identity") }
    }

    private companion object {
        const val URL_KEY = "url"

        /**
         * Fetched on each access rather than held.
         */
        val logger: Logger2
            get() = Logger2.instance()
    }
}
