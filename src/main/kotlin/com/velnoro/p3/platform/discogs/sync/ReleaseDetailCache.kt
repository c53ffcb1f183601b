/*
 * Answers a release's track count from cached details, then from earlier derived counts, then from
 * the held counts passed in. Only when none of these knows the id does it call fetchDetails,
 * storing the detail and its non-heading track count. All cache access goes through one mutex. The
 * companion reads tag snapshot item ids of the form release-index and finds each release's highest
 * index. It asks existingKeysFor once about every key up to one past that index, and reports the
 * releases whose keys are all present up to that count but absent at it.
 */
package com.velnoro.p3.platform.discogs.sync

import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.platform.discogs.models.DiscogsReleaseDetail
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache for release detail fetches and track-count discovery.
 */
class ReleaseDetailCache(
    private val fetchDetails: suspend (Long) -> DiscogsReleaseDetail,
    private val heldTrackCounts: Map<Long, Int>,
) {
    private val mutex = Mutex()
    private val detailCache = mutableMapOf<Long, DiscogsReleaseDetail>()
    private val trackCountCache = mutableMapOf<Long, Int>()

    class TrackCountResult(
        val trackCount: Int,
        val detail: DiscogsReleaseDetail?,
    )

    suspend fun loadTrackCount(id: Long): TrackCountResult {
        mutex.withLock {
            detailCache[id]?.let { cached ->
                return TrackCountResult(trackCount = getNonHeadingTracks(cached).size, detail = cached)
            }
            // This map is only written together with detailCache, so this branch is reached only
            // after clearCache has dropped the detail while its count stays.
            trackCountCache[id]?.let { known ->
                return TrackCountResult(trackCount = known, detail = null)
            }
            heldTrackCounts[id]?.let { held ->
                return TrackCountResult(trackCount = held, detail = null)
            }
        }

        // The fetch runs outside the lock, so other lookups are not held up while it is in
        // progress.
        val detail = fetchDetails(id)
        mutex.withLock {
            detailCache[id] = detail
            val count = getNonHeadingTracks(detail).size
            trackCountCache[id] = count
            return TrackCountResult(trackCount = count, detail = detail)
        }
    }

    /**
     * Only the details are dropped, and trackCountCache is kept, so later calls for those ids
     * still skip the fetch.
     */
    suspend fun clearCache() {
        mutex.withLock { detailCache.clear() }
    }

    companion object {
        private val keyPattern = Regex("^(\\d+)-(\\d+)$")

        fun makeKey(releaseId: Long, trackIndex: Int): String = "$releaseId-$trackIndex"

        /**
         * Returns the releases whose keys from 0 until the highest seen count all exist,
         * while the key at that count does not.
         */
        suspend fun findMissingTrackCounts(
            unresolved: Collection<TagSnapshot>,
            existingKeysFor: suspend (Collection<String>) -> Set<String>,
        ): Map<Long, Int> {
            val allItems = unresolved.asSequence().flatMap { it.items }
            val maxIndexByRelease = mutableMapOf<Long, Int>()

            for (item in allItems) {
                val match = keyPattern.matchEntire(item.idAtSource) ?: continue
                val releaseId = match.groupValues[1].toLongOrNull() ?: continue
                val trackIndex = match.groupValues[2].toIntOrNull() ?: continue
                // The map stores the highest index plus one, so ids 42-0 and 42-2 give 3.
                val current = maxIndexByRelease[releaseId] ?: 0
                if (trackIndex + 1 > current) {
                    maxIndexByRelease[releaseId] = trackIndex + 1
                }
            }

            if (maxIndexByRelease.isEmpty()) return emptyMap()

            val allCandidateKeys = buildList {
                for ((releaseId, maxUniqueCount) in maxIndexByRelease) {
                    // The inclusive range also asks about the key at the count itself, which the
                    // check below needs.
                    for (i in 0..maxUniqueCount) {
                        add(makeKey(releaseId, i))
                    }
                }
            }
            val existingKeys = existingKeysFor(allCandidateKeys)

            val result = mutableMapOf<Long, Int>()
            for ((releaseId, maxUniqueCount) in maxIndexByRelease) {
                var hasAllInRange = true
                for (i in 0 until maxUniqueCount) {
                    if (makeKey(releaseId, i) !in existingKeys) {
                        hasAllInRange = false
                        break
                    }
                }
                // With 42-0 to 42-2 present and 42-3 absent, 42 maps to 3, while a gap such as a
                // missing 42-1 leaves it out.
                if (hasAllInRange && makeKey(releaseId, maxUniqueCount) !in existingKeys) {
                    result[releaseId] = maxUniqueCount
                }
            }
            return result
        }
    }
}
