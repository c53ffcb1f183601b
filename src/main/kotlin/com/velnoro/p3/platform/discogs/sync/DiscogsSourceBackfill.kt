package com.velnoro.p3.platform.discogs.sync

import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.discogs.models.DiscogsBasicInformation
import com.velnoro.p3.platform.discogs.models.DiscogsReleaseDetail
import java.util.concurrent.CancellationException

/**
 * Backfills Discogs metadata on the tracks of sources that are already in the database.
 *
 * A field missing on a track is added, while a field the track already has is only replaced when it
 * belongs to the replaceable fields and its value differs. The country of a release costs a Discogs
 * request each, so at most [releaseLimit] releases are read per pass.
 */
internal class DiscogsSourceBackfill(
    private val metadataStore: TrackRepository,
    private val releaseFetcher: suspend (Long) -> DiscogsReleaseDetail,
    private val releaseLimit: Int,
    private val reporter: Logger2,
) {
    // Candidates collected for the next backfill pass, or null while not collecting
    private var candidates: MutableMap<Long, Candidate>? = null

    // Releases whose country cannot be read, so that they are not requested on every sync
    private val releasesWithoutCountry = mutableSetOf<Long>()

    private class Candidate(
        val information: DiscogsBasicInformation,
        val tracks: ItemConditions?,
    )

    /** Begins collecting candidates for a backfill pass that [backfillSource] will later apply. */
    fun startCollecting() {
        candidates = mutableMapOf()
    }

    /** Stops collecting, which discards the collected candidates. */
    fun stopCollecting() {
        candidates = null
    }

    /**
     * Registers a release as a candidate together with its conditions, unless it is already
     * registered with conditions.
     */
    fun addCandidate(
        information: DiscogsBasicInformation,
        tracks: ItemConditions,
    ) {
        val current = candidates ?: return
        val previous = current[information.id]
        if (previous?.tracks == null) {
            // Earlier release information is kept, but a candidate that had no conditions gains
            // them, so a registerCandidate call first does not block later conditions.
            current[information.id] = Candidate(previous?.information ?: information, tracks)
        }
    }

    /** Registers a release as a candidate without conditions, unless it is already registered. */
    fun registerCandidate(information: DiscogsBasicInformation) {
        val current = candidates ?: return
        // Never overwrites, so conditions already added by addCandidate survive a later plain
        // registration.
        if (current[information.id] == null) {
            current[information.id] = Candidate(information, null)
        }
    }

    /**
     * Remembers a release whose country is missing, so the backfill pass does not try to read it
     * again.
     */
    fun recordMissingCountry(detail: DiscogsReleaseDetail) {
        // A blank country counts as missing, matching the check after a fetch.
        if (detail.country.isNullOrBlank()) {
            releasesWithoutCountry.add(detail.id)
        }
    }

    /**
     * Applies the collected candidates to the matching tracks and returns the number of tracks
     * updated, or zero when no candidates were collected or the pass failed.
     */
    suspend fun backfillSource(source: Source): Int {
        // Take the collected candidates and stop collecting
        val snapshot = candidates ?: return 0
        // Cleared before the pass, so later addCandidate calls are ignored until startCollecting
        // runs again, and a second call returns 0.
        candidates = null
        return try {
            backfillTracks(source, snapshot)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being logged and counted
            // as a failed pass.
            throw e
        } catch (e: Exception) {
            reporter.errorWithThrowable(LOG_TAG, e) { backfillFailureMessage(e) }
            0
        }
    }

    private suspend fun backfillTracks(
        source: Source,
        candidateMap: Map<Long, Candidate>,
    ): Int {
        val metadata = metadataStore.getSourceTrackMetadata(source, ConditionFieldNames.allFieldNames)
        // Tracks whose key yields no release id are dropped from the pass.
        val tracksByRelease = metadata.entries
            .groupBy({ TrackKeys.parseReleaseId(it.key) }) { it.key to it.value }
            .filterKeys { it != null }
            .mapKeys { it.key!! }
        if (tracksByRelease.isEmpty()) {
            return 0
        }
        // Only the releases still missing data that the list does not carry are read
        val releases = fetchMissingReleases(tracksByRelease)
        val updates = mutableMapOf<String, List<Metadata>>()
        for ((releaseId, sourceTracks) in tracksByRelease) {
            val candidate = candidateMap[releaseId]
            val release = releases[releaseId]
            // A release with neither collected information nor a fetched detail has nothing to
            // add.
            if (candidate == null && release == null) {
                continue
            }
            val metadataList =
                ReleaseMetadataMapper.buildMetadata(candidate?.information, release) +
                    (candidate?.tracks?.toMetadata() ?: emptyList())
            for ((trackId, existingMetadata) in sourceTracks) {
                // Keeps a field the track lacks, or one in ConditionFieldNames.conditionFieldNames whose
                // value differs. For example, an existing country "UK" against a new "UK" is
                // dropped, while a media value "VG" against a new "NM" is kept.
                val missing = metadataList.filterNot { (key, value) ->
                    // A field already on the track is kept, except a replaceable field whose
                    // value differs
                    val existing = existingMetadata[key]
                    existing != null &&
                        (key !in ConditionFieldNames.conditionFieldNames || existing == value)
                }
                // Tracks with nothing to add are left out, so the store is not called for an empty
                // update.
                if (missing.isNotEmpty()) {
                    updates[trackId] = missing
                }
            }
        }
        if (updates.isEmpty()) {
            return 0
        }
        val updatedCount =
            metadataStore.addSourceTrackMetadata(source, updates, ConditionFieldNames.conditionFieldNames)
        // releases holds only the successful reads, so failed ones are not counted here.
        reporter.info(LOG_TAG) { backfillSuccessMessage(updatedCount, releases) }
        return updatedCount
    }

    /**
     * Reads the releases with a track that lacks a country, skipping those known to have none, at
     * most [releaseLimit] of them in id order.
     */
    private suspend fun fetchMissingReleases(
        collectionTracksByRelease: Map<Long, List<Pair<String, Map<String, String>>>>,
    ): Map<Long, DiscogsReleaseDetail> {
        val releaseIds = collectionTracksByRelease
            .filterKeys { it !in releasesWithoutCountry }
            .filterValues { tracks -> tracks.any { "country" !in it.second } }
            .keys.sorted().take(releaseLimit)
        val releases = mutableMapOf<Long, DiscogsReleaseDetail>()
        for (id in releaseIds) {
            try {
                val release = releaseFetcher(id)
                releases[id] = release
                if (release.country.isNullOrBlank()) {
                    releasesWithoutCountry += id
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed read is also remembered, so it is not retried on every sync while this
                // instance lives.
                releasesWithoutCountry += id
                reporter.warn(LOG_TAG) { releaseReadFailureMessage(id, e) }
            }
        }
        return releases
    }

    private companion object {
        private const val LOG_TAG = "DiscogsSourceMetadataBackfill"

        private fun backfillSuccessMessage(updatedCount: Int, releases: Map<Long, DiscogsReleaseDetail>): String =
            "Added Discogs metadata to $updatedCount tracks (${releases.size} releases read for their country)"

        private fun backfillFailureMessage(e: Exception) =
            "Discogs metadata backfill failed: ${e.message}"

        private fun releaseReadFailureMessage(id: Long, e: Exception) =
            "Could not read Discogs release $id for its country: ${e.message}"
    }
}
