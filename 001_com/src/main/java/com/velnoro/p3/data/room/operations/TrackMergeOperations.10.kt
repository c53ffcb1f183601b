package com.velnoro.p3.data.room.operations

import com.velnoro.domain.merge.AlbumMerger.MergedAlbumResult
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.p3.data.room.mappers.toEntity

class TrackMergeOperations(
    private val sourceTrackDao: SourceTrackDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val metadataDao: EntityMetadataDao
) {
    /**
     * For each merged album, picks or creates one album row, adds any missing source links,
     * repoints the listed tracks to it and links it to trackId.
     */
    private suspend fun persistMergedAlbums(
        trackIds: List<Long>,
        trackId: Long,
        mergedResult: MergedAlbumResult
    ) {
        // Now save albums
        val albums = mergedResult.albumsWithSourceTrackIds
        // With no albums, no cross-reference is written for trackId.
        if (albums.isEmpty()) return
        albums.forEach { (mergedAlbum, sourceTrackIds) ->
            // Get albums from source tracks that belong to our current, in-memory Track.
            val currentTrackAlbumIds = sourceTrackIds.flatMap { sourceTrackId ->
                sourceTrackDao.getAlbumIdsForParentTrack(sourceTrackId)
            }.toSet()


            // --- Decide which Album ID to use: existing or new ---
            var finalAlbumId: Long? = null
            // Sources are checked in list order, so if two sources already map to different
            // albums, the earlier one wins.
            for (albumRef in mergedAlbum.sources) {
                val id = albumSourceDao.findAlbumIdForSource(
                    sourceType = albumRef.source.type.toEntity(),
                    sourceId = albumRef.source.id,
                    idAtSource = albumRef.idAtSource
                )
                if (id != null) {
                    finalAlbumId = id
                    break
                }
            }
            // finalAlbumId now holds the first non-null ID found from the sources, or null if none were found.
            if (finalAlbumId == null) {
                // Fall back to the lowest album ID already linked to the source tracks.
                finalAlbumId = currentTrackAlbumIds.minOrNull()
            }
            // Reached only when no source is known and none of the source tracks has an album yet.
            if (finalAlbumId == null) {
                // Path A: This is the first time we've seen this album. Create it.
                val imageId = saveAlbumCover(mergedAlbum.info.albumCover)
                val newAlbumEntity = AlbumEntity(name = mergedAlbum.info.name, albumCoverImageId = imageId)
                finalAlbumId = albumDao.insertAlbum(newAlbumEntity)
            }

            // --- Save all associated data for this album ---

            // Save the specific source links.
            mergedAlbum.sources.forEach { albumRef ->
                val existingLinks = albumSourceDao.getSourcesForAlbum(finalAlbumId)
                // Links are re-read for every source, so a source listed twice, or one inserted
                // earlier in this loop, is not inserted again.
                val linkExists = existingLinks.any {
                    it.albumSource == albumRef.source.type.toEntity() &&
                        it.sourceId == albumRef.source.id &&
                        it.albumIdAtSource == albumRef.idAtSource
                }

                // Only insert if this exact link does not already exist in the database.
                if (!linkExists) {
                    albumSourceDao.insert(
                        AlbumSourceEntity(
                            albumId = finalAlbumId,
                            albumSource = albumRef.source.type.toEntity(),
                            sourceId = albumRef.source.id,
                            albumIdAtSource = albumRef.idAtSource
                        )
                    )

                    // Also save metadata for the source link.
                    val metadata = albumRef.metadata.toEntity(
                        parentType = MetadataEntityType.Album,
                        parentId = albumRef.idAtSource,
                        sourceType = albumRef.source
                    )
                    // Metadata is written only alongside a new link, so repeating a merge does not
                    // duplicate it. Its parent is the id at the source, not the local album id.
                    metadata.forEach { metadataEntity ->
                        metadataDao.insert(metadataEntity)
                    }
                }
            }

            // Re-associate all tracks that should belong to this album.
            if (currentTrackAlbumIds.isNotEmpty()) {
                // Only rows of trackIds are changed. When the id came from currentTrackAlbumIds,
                // it is among the old ids and is rewritten to itself.
                sourceTrackDao.reassignAlbumIds(
                    trackIds = trackIds,
                    oldAlbumIds = currentTrackAlbumIds.toList(),
                    newAlbumId = finalAlbumId
                )
            }

            // Finally, create the definitive link within the CURRENT track's context.
            // This step populates the cross-reference table.
            trackAlbumDao.insertTrackAlbumCrossRef(
                TrackAlbumEntity(
                    trackId = trackId,
                    albumId = finalAlbumId
                )
            )
        }
    }

}
