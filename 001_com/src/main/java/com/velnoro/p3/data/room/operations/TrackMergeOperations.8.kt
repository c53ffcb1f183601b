package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.matchcache.MatchAssertionOrigin
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeOrigin
import com.velnoro.p3.platform.matchcache.MergeSubmission
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import com.velnoro.p3.platform.matchcache.SourceTrackMatcher
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter
import kotlin.coroutines.cancellation.CancellationException

/**
 * Operations on merged source tracks.
 *
 * @property sourceTrackDao DAO for source track data
 * @property matchCacheClient match-cache client that receives manual merges
 * @property metadataObservationSubmitter submitter for metadata observations of manually merged tracks
 * @property unifiedObservationSubmitter optional unified manual observation submitter
 */
class TrackMergeOperations(
    private val sourceTrackDao: SourceTrackDao,
    private val matchCacheClient: MatchSubmitter,
    private val metadataObservationSubmitter: MetadataObservationSubmitter,
    private val unifiedObservationSubmitter: UnifiedObservationSubmitter? = null,
) {

    /**
     * Reports a manual merge: submits observation evidence for the tracks under the merged parent,
     * then reports their distinct identifiers to the match cache when there are at least two.
     * Failures are logged and not rethrown.
     *
     * @param mergedParentTrackId the parent track ID the selected tracks were moved/merged into
     */
    private suspend fun reportManualMergeToBackend(mergedParentTrackId: Long) {
        // The same snapshot of tracks feeds both the observation evidence and the match-cache
        // report, so both describe the same set.
        val tracks = sourceTrackDao.getByParentTrackId(mergedParentTrackId)

        // Evidence failures are contained here so that the match-cache report below still runs.
        try {
            // Manual-merge assertions are only sent when a unified submitter is configured
            unifiedObservationSubmitter?.let { submitter ->
                submitter.dispatchPending(
                    SourceTrackMatcher.buildAssertions(tracks, MatchAssertionOrigin.MANUAL_MERGE),
                )
            }

            metadataObservationSubmitter.submitSourceTracks(tracks)
        } catch (e: CancellationException) {
            throw e  // Let coroutine cancellation propagate
        } catch (e: Throwable) {
            logger.warn("TrackMergeOperations") { "Manual observation evidence failed: ${e.message}" }
        }

        // Tracks with no identifier are dropped, and duplicates collapse, so several tracks
        // sharing one identifier count once.
        val identifiers = tracks
            .mapNotNull { it.toMergeTrackIdentifierOrNull() }
            .distinct()

        // A merge needs two distinct identifiers. For example, three tracks where two share an
        // identifier and one has none give a size of 1, and nothing is sent.
        if (identifiers.size < 2) return

        runCatching {
            val result = matchCacheClient.submitMerge(
                MergeSubmission(
                    identifiers,
                    MergeOrigin.MANUAL,
                ),
            )
            // A null result is not logged.
            result?.let {
                logger.d("TrackMergeOperations") { "Reported manual merge to match cache: tangleId=${it.tangleId}, linkedCount=${it.linkedCount}" }
            }
        }.onFailure { e ->
            logger.warn("TrackMergeOperations") { "Manual merge report to match cache failed: ${e.message}" }
        }
    }

    /**
     * Each field is chosen independently in list order, so the result can combine values from
     * different tracks.
     */
    private fun List<SourceTrackEntity>.toUnmergedTrackMetadata(): UnmergedTrackMetadata =
        UnmergedTrackMetadata(
            title = firstNotBlank { it.title },
            artistNames = firstParsedArtistNames(),
            version = firstPresent { it.version },
            album = firstNotBlank { it.album },
            trackNumber = firstPresent { it.trackNumber },
            covers = firstNotBlank { it.covers },
            appleAutoTags = firstNotBlank { it.appleAutoTags },
            bpm = firstPresent { it.bpm },
            releaseDate = firstPresent { date -> date.parseToYyyyMmDdDate() },
            publisherPurchaseDate = firstPresent { it.publisherPurchaseDate },
        )

    /**
     * Blank names are removed. The first track with at least one remaining name wins, and the
     * result is an empty list when no track has any.
     */
    private fun List<SourceTrackEntity>.firstParsedArtistNames(): List<String> =
        asSequence()
            .mapNotNull { it.artistNames }
            .mapNotNull { parseArtistNames(it) }
            .map { names -> names.filter { it.isNotBlank() } }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()

    private inline fun <T> List<SourceTrackEntity>.firstPresent(crossinline selector: (SourceTrackEntity) -> T?): T? =
        asSequence()
            .mapNotNull { selector(it) }
            .firstOrNull()

    /**
     * Blank strings count as absent here, unlike in firstPresent, which accepts any non-null
     * value.
     */
    private inline fun List<SourceTrackEntity>.firstNotBlank(crossinline selector: (SourceTrackEntity) -> String?): String? =
        asSequence()
            .mapNotNull { selector(it)?.takeIf { value -> value.isNotBlank() } }
            .firstOrNull()

    companion object {
        // The getter looks up the logger on every access instead of storing it.
        private val logger: Logger
            get() = Logger.instance()
    }
}
