package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.mappers.toEntity

import kotlinx.datetime.LocalDate

/**
 * TrackEnrichmentOperations:
 * Provides track hydration and source-track metadata enrichment helpers.
 * Owns behavior for:
 * - filling missing track-level fields (`cover`, `bpm/key`, `releaseDate/recordLabel`)
 * - reading previously inserted source-track metadata to preserve write-once semantics
 *   (except keys the caller explicitly allows to be replaced)
 */
class TrackEnrichmentOperations(
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    private val imageDao: ImageDao,
    private val metadataDao: EntityMetadataDao
) {

    /**
     * enrichTrackMetadata:
     * Updates missing reference track release/label metadata fields.
     *
     * @param trackId Track id to update.
     * @param releaseDate Candidate release date.
     * @param recordLabel Candidate record label.
     * @return True if any row changed.
     */
    suspend fun enrichTrackMetadata(trackId: Long, releaseDate: LocalDate?, recordLabel: String?): Boolean {
        // The release date is passed as ISO-8601 text from LocalDate.toString(), or null when
        // absent.
        val updated = trackDao.enrichTrackMetadata(
            trackId = trackId,
            releaseDate = releaseDate?.toString(),
            recordLabel = recordLabel
        )
        return updated > 0
    }

    /**
     * findTracksNeedingAlbumEnrichment:
     * Finds source tracks needing album enrichment and provides album ids for album lookup.
     *
     * @param source Source filter.
     * @return Map of track idAtSource to album idAtSource.
     */
    suspend fun findTracksNeedingAlbumEnrichment(source: Source): Map<String, String> {
        val mappings = sourceTrackDao.findTracksNeedingAlbumEnrichment(source.id)
        // If idAtSource repeats, the last album id wins.
        return mappings.associate { it.idAtSource to it.albumIdAtSource }
    }

    /**
     * getSourceTrackMetadata:
     * Returns existing source-track metadata values for requested keys grouped by track id.
     *
     * @param source Source to query.
     * @param keys Requested metadata keys.
     * @return Map of track idAtSource to key/value map.
     */
    suspend fun getSourceTrackMetadata(source: Source, keys: Set<String>): Map<String, Map<String, String>> {
        // An empty key set returns without querying.
        if (keys.isEmpty()) {
            return emptyMap()
        }

        val metadataRows = sourceTrackDao.getMetadataValuesForSource(
            sourceType = source.type.toEntity(),
            sourceId = source.id,
            entityType = MetadataEntityType.Track,
            metaKeys = keys
        )

        return metadataRows.groupBy { it.idAtSource }
            .mapValues { (_, rows) ->
                rows.mapNotNull { row ->
                    val key = row.metaKey
                    val value = row.metaValue
                    // Rows with a null key or value are dropped, but the track id still maps to an
                    // empty map, so a related track with no metadata yet differs from an unrelated
                    // one.
                    if (key == null || value == null) null else key to value
                }.toMap()
            }
    }

    /**
     * addSourceTrackMetadata:
     * Writes source-track metadata write-once for existing source-track relationships only.
     * Blank keys and track visibility keys are skipped.
     *
     * @param source Source filter/namespace.
     * @param metadataByIdAtSource Candidate metadata by source-track id.
     * @param replaceKeys Keys eligible for update when value changed.
     * @return Count of source-track ids that changed at least one metadata row.
     */
    suspend fun addSourceTrackMetadata(
        source: Source,
        metadataByIdAtSource: Map<String, List<Metadata>>,
        replaceKeys: Set<String>
    ): Int {
        // Blank keys and visibility keys are never written. Tracks left with no candidates are
        // removed, so they are neither queried nor counted.
        val candidatesByTrackId = metadataByIdAtSource.mapValues { (_, metadata) ->
            metadata.filter { it.key.isNotBlank() && it.key !in TrackVisibilityRules.visibilityKeys }
        }.filterValues { it.isNotEmpty() }

        // Returns before any query when nothing is left to write.
        if (candidatesByTrackId.isEmpty()) {
            return 0
        }

        // The union of keys across all tracks allows one metadata query for the whole batch.
        val requestedKeys = candidatesByTrackId.values
            .flatten()
            .map { it.key }
            .toSet()

        val existingByTrackId = getSourceTrackMetadata(source, requestedKeys)
        val metadataPlatform = source.type.toEntity()
        var changedTrackCount = 0

        candidatesByTrackId.forEach { (trackId, candidateMetadata) ->
            val existing = existingByTrackId[trackId] ?: return@forEach
            // If the candidate list repeats a key, the last value wins.
            val candidateByKey = candidateMetadata.associate { metadata ->
                metadata.key to metadata.value
            }

            var changed = false
            candidateByKey.forEach { (key, value) ->
                val current = existing[key]
                // A key with no stored value is inserted, whether or not it is in replaceKeys.
                if (current == null) {
                    metadataDao.insertIfAbsent(
                        EntityMetadata(
                            entityId = trackId,
                            entityType = MetadataEntityType.Track,
                            source = metadataPlatform,
                            sourceId = source.id,
                            metaKey = key,
                            metaValue = value
                        )
                    )
                    changed = true
                } else if (key in replaceKeys && current != value) {
                    // An existing value is kept unless its key is in replaceKeys and the new value
                    // differs, so other keys stay write-once.
                    metadataDao.updateMetadataValue(
                        entityType = MetadataEntityType.Track,
                        entityIdAtSource = trackId,
                        source = metadataPlatform,
                        sourceId = source.id,
                        metaKey = key,
                        metaValue = value
                    )
                    changed = true
                }
            }

            if (changed) {
                // Counts tracks, not rows. A track with three inserted keys adds 1.
                changedTrackCount += 1
            }
        }

        return changedTrackCount
    }

    /**
     * fillMissingTrackBpmKey:
     * Updates missing canonical reference track BPM/key only.
     *
     * @param trackId Track id to update.
     * @param bpm Candidate BPM.
     * @param key Candidate musical key text.
     * @return True if any row changed.
     */
    suspend fun fillMissingTrackBpmKey(trackId: Long, bpm: Float?, key: String?): Boolean {
        // Skips the database call only when both values are missing. A blank key with a BPM still
        // calls through.
        if (bpm == null && key.isNullOrBlank()) return false
        val updated = trackDao.fillMissingBpmKey(trackId, bpm, key)
        return updated > 0
    }

    /**
     * fillMissingTrackCover:
     * Updates missing reference-track and source-track cover image ids.
     *
     * @param trackId Track id to update.
     * @param coverUrl Cover URL from provider artwork.
     * @return True if the reference track row changed.
     */
    suspend fun fillMissingTrackCover(trackId: Long, coverUrl: String): Boolean {
        if (coverUrl.isBlank()) return false

        // The URL is trimmed, so URLs that differ only by surrounding whitespace share one image
        // id.
        val imageId = imageDao.insertOrGetUrl(coverUrl.trim())
        val referenceUpdated = trackDao.fillMissingCoverImageId(trackId, imageId)
        // This update's row count is ignored. The result reflects the reference track only.
        sourceTrackDao.fillMissingSpotifyCatalogCoverImageId(
            parentTrackId = trackId,
            imageId = imageId
        )
        return referenceUpdated > 0
    }
}
