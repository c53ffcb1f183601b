package com.velnoro.playlistsync.domain.combine

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.domain.sync.review.CrossSourceReach
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.MatchAssertionOrigin
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchEvidence
import com.velnoro.p3.platform.matchcache.TrackKey
import com.velnoro.platform.search.MatchCacheBridge
import java.util.concurrent.CancellationException

/**
 * Turns the matches staged in [TrackMatchCombiner] into platform instances
 * on local tracks.
 *
 * For each staged match on a source:
 *
 *  1. Matches without a found platform track are skipped.
 *  2. If the found source track is already attached to a different local
 *     track, the combiner is told about the conflict and the match is skipped.
 *  3. If the found source track is not attached yet, it is attached to the
 *     match's track; a failed attach is logged and the match is skipped.
 *  4. The merged match is removed from the combiner and, where a key can be
 *     built for the local track, a match assertion is submitted to the
 *     match cache.
 */
class PendingMatchMaterializer(
    private val trackMatchCombiner: TrackMatchCombiner,
    private val trackRepository: TrackRepository,
    private val matchAttemptSubmitter: MatchAttemptSubmitter,
    private val log: Logger2,
) {
    /** Wraps [inner] in a [MergedSyncSource] bound to this materializer. */
    fun decorate(inner: SyncBackend): SyncBackend = MergedSyncSource(inner, this)

    /** Runs [block] through the combiner for [source]'s id. */
    suspend fun withSourceLock(source: Source, block: suspend () -> Unit) {
        trackMatchCombiner.runForSource(source.id, block)
    }

    /** Which of [videoBytes] have a staged match on [source]. */
    fun findMatchedIds(source: Source, videoBytes: List<Long>): Set<Long> =
        trackMatchCombiner.getMatchesFor(source.id, videoBytes).keys

    /**
     * Cross-source reach from the combiner for those of videoBytes it returns an entry for on
     * source.
     */
    fun findReaches(
        source: Source,
        videoBytes: List<Long>,
    ): Map<Long, CrossSourceReach> =
        trackMatchCombiner.getCrossSourceReach(source.id, videoBytes)

    /**
     * Prepares the group [linkGroupId] in the combiner, then merges the
     * staged matches of every source in it. A failure on one source is
     * logged and does not stop the others.
     */
    suspend fun materializePending(linkGroupId: Long, linkGroupUuid: String?) {
        trackMatchCombiner.prepareGroup(linkGroupId, linkGroupUuid)
        val bySource = trackMatchCombiner.groupTracksBySource(linkGroupId)
        for ((source, videoBytes) in bySource) {
            try {
                mergeMatches(source, videoBytes)
            } catch (e: Exception) {
                // Coroutine cancellation must escape the catch-all; swallowing it would keep
                // looping over the remaining sources after the caller was cancelled.
                if (e is CancellationException) throw e
                log.warn("PendingMatchMaterializer") { "Couldn't add matches on ${source.type} after combining: ${e.message}" }
            }
        }
    }

    /**
     * Merges every staged match on [source] into its track.
     *
     * Returns the track ids among [videoBytes] whose found source track is
     * now attached to them (newly attached or already attached before),
     * mapped to the id of that source track.
     */
    suspend fun mergeMatches(source: Source, videoBytes: List<Long>): Map<Long, String> {
        val matches = trackMatchCombiner.getMatchesFor(source.id, videoBytes)
        if (matches.isEmpty()) return emptyMap()

        val mergedOrAlreadyAttached = mutableMapOf<Long, String>()
        val assertions = mutableListOf<MatchEvidence.MatchAssertion>()
        for ((videoByte, state) in matches) {
            val found = state.found ?: continue

            // Look up whether this source track is already attached locally.
            val existingId = trackRepository.findTrackIdBySource(source, found.idAtSource)
            // An existingId equal to videoByte means this source track is already on this very
            // track; that case skips the attach below and still counts as merged.
            if (existingId != null && existingId != videoByte) {
                // This exact source track is already attached to a different local
                // track — cannot merge into a second row.
                trackMatchCombiner.matchTrack(state.key)
                continue
            }

            // Add the platform to the track (skip if already there).
            if (existingId == null) {
                when (
                    val added = trackRepository.attachPlatformInstancesToTrack(
                        trackId = videoByte,
                        sources = listOf(
                            TrackSource(
                                source = source,
                                idAtSource = found.idAtSource,
                            ),
                        ),
                        cover = found.coverUrl?.let { ImageItem.UrlItem(it) },
                    )
                ) {
                    is Either.Left -> {
                        log.warn("PendingMatchMaterializer") {
                            "Couldn't add match for track $videoByte on ${source.type}: ${added.value}"
                        }
                        // A failed attach leaves the match staged, adds nothing to the result and
                        // submits no assertion for it.
                        continue
                    }
                    is Either.Right -> {}
                }
            }

            // Track it as successfully materialized.
            mergedOrAlreadyAttached[videoByte] = found.idAtSource
            // Remove the merged match so it can't be re-merged.
            trackMatchCombiner.removeMatch(state.key)

            // Record the match between the local track and this source track
            // for the match cache.
            val track = trackRepository.getTrackById(videoByte)
            // The match is already recorded and removed at this point, so a missing track or a
            // null key only drops the assertion, not the merge.
            if (track != null) {
                val key1 = MatchCacheBridge.trackKey(track)
                if (key1 != null) {
                    // A Picked status is recorded as a manual merge; any other status counts as a
                    // sync merge.
                    assertions.add(
                        MatchEvidence.MatchAssertion(
                            left = key1,
                            right = TrackKey.Global(source.type, found.idAtSource),
                            origin = if (state.status == TrackMatchStatus.Picked) MatchAssertionOrigin.MANUAL_MERGE else MatchAssertionOrigin.SYNC_MERGE,
                        )
                    )
                }
            }
        }

        // Assertions are sent in one batch per source, and only when at least one key could be
        // built.
        if (assertions.isNotEmpty()) {
            matchAttemptSubmitter.submitInBackground(assertions)
        }

        // The total counts every staged match, including ones skipped for no found track, a
        // conflict or a failed attach. With 5 staged, 1 without a found track and 1 conflict, this
        // logs "Merged 3 of 5".
        log.debug("PendingMatchMaterializer") {
            "Merged ${mergedOrAlreadyAttached.size} of ${matches.size} ready matches on ${source.type}"
        }

        return mergedOrAlreadyAttached
    }

    private companion object
}
