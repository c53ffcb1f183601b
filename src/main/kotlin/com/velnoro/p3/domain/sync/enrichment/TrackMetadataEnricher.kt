package com.velnoro.p3.domain.sync.enrichment

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

/**
 * Shared album metadata enrichment logic.
 *
 * Queries the DB for tracks lacking album release metadata → delegates to a
 * [TrackKeyLookup] provider → writes findings back.
 */
class TrackMetadataEnricher(
    private val trackRepository: TrackRepository,
    private val logger: Logger2,
) {

    /**
     * Enrich tracks from [source] that are missing album release metadata.
     *
     * @param source The import source identifying which tracks to scan
     * @param lookup The enrichment provider
     * @return Number of tracks enriched (0 if no gaps found, or the provider returned nothing or failed)
     */
    suspend fun enrichAlbumMetadata(
        source: Source,
        lookup: TrackKeyLookup,
    ): Int {
        val candidates = trackRepository.findTracksNeedingAlbumEnrichment(source)
        // An empty candidate set returns 0 without calling the lookup.
        if (candidates.isEmpty()) {
            logger.debug("TrackMetadataEnricher") { noTracksMessage(source) }
            return 0
        }

        logger.info("TrackMetadataEnricher") { foundTracksMessage(candidates, source) }

        val enriched = try {
            // Any non-cancellation exception ends the run with 0, and nothing from this lookup is
            // written.
            lookup.lookupKeys(candidates)
        } catch (e: Exception) {
            // Non-critical — don't fail the sync over enrichment issues.
            // Exclude CancellationException so structured concurrency works correctly.
            if (e is CancellationException) throw e
            logger.warn("TrackMetadataEnricher") {
                enrichmentFailureMessage(source, e)
            }
            return 0
        }

        if (enriched.isEmpty()) return 0

        var count = 0
        for ((key, metadata) in enriched) {
            // Returned keys that no longer map to a track for this source are skipped and not
            // counted.
            val trackId = trackRepository.findTrackIdBySource(source, key) ?: continue
            // Only writes the repository reports as successful are counted, so count can be lower
            // than enriched.size.
            if (trackRepository.enrichTrackMetadata(
                    trackId = trackId,
                    releaseDate = metadata.releaseDate,
                    recordLabel = metadata.recordLabel,
                )
            ) {
                count++
            }
        }

        // For example, "Enriched 3 / 5" means two returned entries had no matching track or no
        // successful write.
        logger.info("TrackMetadataEnricher") { enrichedMessage(count, enriched, source) }
        return count
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun noTracksMessage(source: Source): String {
        return "No tracks need album enrichment for ${source.displayName}"
    }

    private fun foundTracksMessage(candidates: Map<*, *>, source: Source): String {
        return "Found ${candidates.size} tracks needing album enrichment for ${source.displayName}"
    }

    private fun enrichmentFailureMessage(source: Source, e: Exception): String {
        return "Enrichment provider failed for ${source.displayName}: ${e.message}"
    }

    private fun enrichedMessage(count: Int, enriched: Map<String, *>, source: Source): String {
        return "Enriched $count / ${enriched.size} tracks for ${source.displayName}"
    }
}
