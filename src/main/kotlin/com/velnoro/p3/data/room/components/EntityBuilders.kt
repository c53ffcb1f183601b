/*
 * Turns Room rows into domain tracks, tags and track comparison data. buildEntangledTracks reads
 * each related table once per batch in ID_CHUNK-sized id lists and groups the rows into maps keyed
 * by track id, source-track id or (source, sourceId, idAtSource) triples. It then assembles each
 * track from those maps alone, with no further per-track queries except colour lookups. A per-call
 * sources map caches resolved sources and is handed to the private buildTags, so tag building
 * reuses sources already found for tracks. After building, in Current read mode, a batch
 * containing a track with no source-track rows triggers purgeMissingSkeletons.
 */
package com.velnoro.p3.data.room.components

import com.velnoro.djlibrary.domain.core.Album
import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.ListCapabilities
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackColor
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.migration.ReadMode
import kotlinx.coroutines.flow.StateFlow

/** SQLite binds at most 999 parameters per statement; id lists are loaded in chunks below it. */
private const val ID_CHUNK = 500

/**
 * Builds domain objects ([EntangledTrack], [Tag], [TrackComparisonData]) from their Room rows.
 * Tracks are built in batches: every related table is read once per batch, not once per track.
 */
class EntityBuilders(
    private val trackDao: TrackDao,
    private val imageDao: ImageDao,
    private val trackArtistDao: TrackArtistDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val trackGenreDao: TrackGenreDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val metadataDao: EntityMetadataDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val albumSourceDao: AlbumSourceDao,
    private val trackColorDao: TrackColorDao,
    private val sourceResolver: SourceResolver,
    private val sourceTrackDao: SourceTrackDao,
    private val readMode: StateFlow<ReadMode>,
    private val purgeMissingSkeletons: suspend () -> Unit,
) {
    /** The track with [trackId], or null when no such row exists. */
    suspend fun buildEntangledTrack(trackId: Long): EntangledTrack? =
        trackDao.getTrackById(trackId)?.let { buildEntangledTrack(it) }

    /**
     * first() cannot fail here, because buildEntangledTracks returns exactly one track per entity
     * and the list has one entity.
     */
    suspend fun buildEntangledTrack(entity: TrackEntity): EntangledTrack =
        buildEntangledTracks(listOf(entity)).first()

    /** One track per entity, in the order given. */
    suspend fun buildEntangledTracks(entities: List<TrackEntity>): List<EntangledTrack> {
        // Returning early keeps empty id lists out of every DAO query below.
        if (entities.isEmpty()) return emptyList()
        // Duplicate entities share one id in the queries, but the mapping below still walks
        // entities, so each duplicate gets its own built track.
        val trackIds = entities.map { it.trackId }.distinct()
        // Shared by every resolveSource call in this batch, including those made inside buildTags.
        val sources = HashMap<Long, Source?>()

        // Each chunked query splits the ids and concatenates the results; 1,200 ids give chunks of
        // 500, 500 and 200, so three DAO calls.
        val artistsByTrack = trackIds.chunked(ID_CHUNK).flatMap { trackArtistDao.getArtistsForTracks(it) }
            .groupBy { it.trackId }
        val genresByTrack = trackIds.chunked(ID_CHUNK).flatMap { trackGenreDao.getGenresForTracks(it) }
            .groupBy { it.trackId }
        // The same source-track rows are indexed three ways: by parent track for instances, as an
        // id list for tag and position queries, and by id to recover idAtSource.
        val sourceTracks = trackIds.chunked(ID_CHUNK).flatMap { sourceTrackDao.getByParentTrackIds(it) }
        val sourceTracksByTrack = sourceTracks.groupBy { it.parentTrackId }
        val sourceTrackIds = sourceTracks.map { it.id }
        val sourceTrackById = sourceTracks.associateBy { it.id }

        // Metadata is queried by idAtSource alone and then grouped by the full triple, so equal
        // ids from different sources stay apart.
        val trackMetadata = sourceTracks.map { it.idAtSource }.distinct().chunked(ID_CHUNK)
            .flatMap { metadataDao.getMetadataForEntities(MetadataEntityType.Track, it) }
            .groupBy { Triple(it.source, it.sourceId, it.entityId) }

        // One row per track-album link, carrying its trackId; each track picks its own rows
        // further down.
        val albumRows = trackIds.chunked(ID_CHUNK).flatMap { trackDao.getAlbumsForTracks(it) }
        val albumIds = albumRows.map { it.album.albumId }.distinct()
        val albumSourcesByAlbum = albumIds.chunked(ID_CHUNK).flatMap { albumSourceDao.getSourcesForAlbums(it) }
            .groupBy { it.albumId }

        // Covers of tracks, source tracks and albums go into one deduplicated id list, so a single
        // image fetch serves all three.
        val imageIds = (entities.mapNotNull { it.coverImageId } +
            sourceTracks.mapNotNull { it.trackCoverImageId } +
            albumRows.mapNotNull { it.album.albumCoverImageId }).distinct()
        // toImageItem can yield null, and that null is kept in the map, so an image row lacking a
        // path or URL gives the same null cover as a missing row.
        val images = imageIds.chunked(ID_CHUNK).flatMap { imageDao.getImagesByIds(it) }
            .associate { it.imageId to it.toImageItem() }

        // Links in any other status are dropped here, so they contribute neither tags nor entries
        // in tagTrackIdAtSource.
        val liveStatuses = setOf(CrossRefStatus.ACTIVE, CrossRefStatus.PENDING_ADDITION, CrossRefStatus.SYNCED_UNAVAILABLE)
        val tagLinks = sourceTrackIds.chunked(ID_CHUNK).flatMap { sourceTrackTagDao.getBySourceTrackIds(it) }
            .filter { it.status in liveStatuses }
        // A tag linked from several tracks in the batch is built only once.
        val tagEntities = trackIds.chunked(ID_CHUNK).flatMap { trackDao.getTagsForTracks(it) }
            .distinctBy { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) }
        // The key matches the (tagSource.name, sourceId, tagIdAtSource) triple of a link; tags
        // whose source cannot be resolved are absent, so their links are skipped below.
        val tagsByKey = buildTags(tagEntities, sources)
            .associateBy { Triple(it.source.source.type.name, it.source.source.id, it.id) }
        // Positions, unlike tag links, are not filtered by status.
        val positions = sourceTrackIds.chunked(ID_CHUNK).flatMap { sourceTrackPlaylistPositionDao.getBySourceTrackIds(it) }

        // Per-call colour cache keyed by colour id.
        val colors = HashMap<Int, TrackColor?>()
        val built = entities.map { entity ->
            val trackSourceRows = sourceTracksByTrack[entity.trackId].orEmpty()
            // Rows whose source cannot be resolved are left out of instances, but they still count
            // in ownSourceTrackIds, so their tag links and positions still apply.
            val instances = trackSourceRows.mapNotNull { row ->
                val source = resolveSource(row.sourceType, row.sourceId, sources) ?: return@mapNotNull null
                row.toDomain(
                    source = source,
                    metadata = trackMetadata[Triple(row.sourceType, row.sourceId, row.idAtSource)].orEmpty().toDomain(),
                    trackCover = row.trackCoverImageId?.let { images[it] },
                )
            }
            // albumIdAtSource comes from the album source row whose sourceId equals the instance's
            // source id and whose source enum name equals the instance's source type name; it
            // stays null when nothing matches.
            val trackSources = instances.map { instance ->
                val albumIdAtSource = instance.albumId?.let { albumId ->
                    albumSourcesByAlbum[albumId].orEmpty()
                        .firstOrNull { it.sourceId == instance.source.id && it.albumSource.name == instance.source.type.name }
                        ?.albumIdAtSource
                }
                instance.toTrackSource().copy(albumIdAtSource = albumIdAtSource)
            }
            val ownSourceTrackIds = trackSourceRows.map { it.id }.toSet()
            val ownLinks = tagLinks.filter { it.sourceTrackId in ownSourceTrackIds }
            // distinct removes repeats when several source tracks of one track link the same tag.
            val tags = ownLinks.mapNotNull { tagsByKey[Triple(it.tagSource.name, it.sourceId, it.tagIdAtSource)] }.distinct()
            // For each tag, the set of idAtSource values of this track's source tracks linking it;
            // if source tracks "a" and "b" both link tag T, T.associationKey maps to {"a", "b"}.
            val tagTrackIdAtSource = ownLinks.mapNotNull { link ->
                val tag = tagsByKey[Triple(link.tagSource.name, link.sourceId, link.tagIdAtSource)] ?: return@mapNotNull null
                val idAtSource = sourceTrackById[link.sourceTrackId]?.idAtSource ?: return@mapNotNull null
                tag.associationKey to idAtSource
            }.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }
            // Positions are grouped per playlist triple, giving one PlaylistPosition per playlist;
            // groups whose playlist source cannot be resolved are dropped.
            val playlistPositions = positions.filter { it.sourceTrackId in ownSourceTrackIds }
                .groupBy { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) }
                .mapNotNull { (key, rows) ->
                    val source = resolveSource(key.first, key.second, sources) ?: return@mapNotNull null
                    PlaylistPosition(
                        playlistTagSource = source,
                        playlistTagId = key.third,
                        positions = rows.map { row ->
                            PositionEntry(
                                trackIdAtSource = sourceTrackById[row.sourceTrackId]?.idAtSource.orEmpty(),
                                position = row.position,
                                addedAt = row.addedAt,
                                playlistItemIdAtSource = row.playlistItemIdAtSource,
                                sourceTrackId = row.sourceTrackId,
                            )
                        },
                    )
                }
            // The whole albumRows list is scanned for every entity, so the cost grows with tracks
            // times album links.
            val albums = albumRows.filter { it.trackId == entity.trackId }.map { row ->
                Album(
                    info = AlbumInfo(
                        id = row.album.albumId,
                        name = row.album.name,
                        albumCover = row.album.albumCoverImageId?.let { images[it] },
                    ),
                    sources = albumSourcesByAlbum[row.album.albumId].orEmpty().mapNotNull { albumSource ->
                        val source = resolveSource(albumSource.albumSource, albumSource.sourceId, sources)
                            ?: return@mapNotNull null
                        // Album sources whose source cannot be resolved are omitted from the
                        // album, while the album itself is kept.
                        AlbumSource(source = source, idAtSource = albumSource.albumIdAtSource)
                    },
                )
            }
            // getOrPut treats a cached null as absent, so a colour id with no row is queried again
            // for every track that uses it and gets a nameless TrackColor each time.
            val color = entity.colorId?.let { colorId ->
                colors.getOrPut(colorId) { trackColorDao.getColorById(colorId)?.let { TrackColor(it.colorId, it.name) } }
                    ?: TrackColor(colorId, "")
            }
            // Artists are ordered by their stored position; genres keep the order the DAO
            // returned.
            EntangledTrack(
                trackId = entity.trackId,
                sources = trackSources,
                trackInfo = TrackInfo(
                    title = entity.title,
                    artists = artistsByTrack[entity.trackId].orEmpty().sortedBy { it.position }.map { Artist(it.artistName) },
                    bpm = entity.bpm,
                    key = entity.keyNote,
                    genres = genresByTrack[entity.trackId].orEmpty().map { Genre(it.genreName) },
                    releaseDate = entity.releaseDate,
                    recordLabel = entity.label,
                    duration = entity.durationSeconds,
                    starRating = entity.starRating,
                    comments = entity.comments,
                    color = color,
                ),
                tags = tags,
                playlistPositions = playlistPositions,
                albums = albums,
                tagTrackIdAtSource = tagTrackIdAtSource,
                trackCover = entity.coverImageId?.let { images[it] },
                instances = instances,
            )
        }
        // A track row left without any source track is a skeleton of a removed source; the
        // purge removes such rows so later reads no longer meet them. Before the cutover the
        // source tracks may not be backfilled yet, so nothing is purged in Legacy mode.
        if (readMode.value == ReadMode.Current && entities.any { sourceTracksByTrack[it.trackId].isNullOrEmpty() }) {
            // The purge runs after building, so the returned list still contains this batch's
            // skeleton tracks.
            purgeMissingSkeletons()
        }
        // The result has the same size and order as entities.
        return built
    }

    /** The tag of [entity], or null when its source no longer exists. */
    suspend fun buildTag(entity: TagEntity): Tag? = buildTags(listOf(entity)).firstOrNull()

    /** Tags whose source no longer exists are left out; the others keep their order. */
    suspend fun buildTags(entities: List<TagEntity>): List<Tag> = buildTags(entities, HashMap())

    /**
     * Callers pass a sources map so sources resolved earlier are reused; the public overload
     * starts with an empty one.
     */
    private suspend fun buildTags(entities: List<TagEntity>, sources: MutableMap<Long, Source?>): List<Tag> {
        if (entities.isEmpty()) return emptyList()
        // As with tracks, metadata is fetched by id only and separated per source by the triple
        // grouping.
        val metadata = entities.map { it.tagIdAtSource }.distinct().chunked(ID_CHUNK)
            .flatMap { metadataDao.getMetadataForEntities(MetadataEntityType.Tag, it) }
            .groupBy { Triple(it.source, it.sourceId, it.entityId) }
        // mapNotNull skips unresolved sources without disturbing the order of the remaining tags.
        return entities.mapNotNull { entity ->
            val source = resolveSource(entity.tagSource, entity.sourceId, sources) ?: return@mapNotNull null
            val tagMetadata = metadata[Triple(entity.tagSource, entity.sourceId, entity.tagIdAtSource)].orEmpty().toDomain()
            // Each stored status maps to one TagSource variant; only PendingRename also carries
            // the new and previous names.
            val tagSource = when (entity.status) {
                TagStatus.ACTIVE -> TagSource.Active(source, entity.tagIdAtSource, tagMetadata)
                TagStatus.PENDING_CREATION -> TagSource.PendingCreation(source, entity.tagIdAtSource, tagMetadata)
                TagStatus.PENDING_DELETION -> TagSource.PendingDeletion(source, entity.tagIdAtSource, tagMetadata)
                TagStatus.PENDING_RENAME -> TagSource.PendingRename(
                    source = source,
                    id = entity.tagIdAtSource,
                    newName = entity.name,
                    previousName = entity.previousName,
                    metadata = tagMetadata,
                )
            }
            val type = TagType.fromString(entity.type)
            // Stored classification columns win; a row written before they existed is classified
            // from its source type and list kind, as a new Tag would be.
            val tag = entity.platformListKind?.let { kind ->
                Tag(tagSource, entity.name, type, entity.comments, entity.linkGroupId, entity.parentFolderIdAtSource, PlatformListKind(kind))
            } ?: Tag(tagSource, entity.name, type, entity.comments, entity.linkGroupId, entity.parentFolderIdAtSource)
            // Stored capabilities are used only when every column is set; otherwise the values
            // computed by Tag apply.
            val capabilities = entity.storedCapabilities() ?: tag.capabilities
            // Visibility is stored as an enum name; a null or unknown name falls back to the Tag's
            // own visibility.
            val visibility = entity.visibility?.let { stored -> ListVisibility.entries.firstOrNull { it.name == stored } } ?: tag.visibility
            tag.copy(capabilities = capabilities, visibility = visibility)
        }
    }

    /** Title, artists, duration, albums, date, BPM and key of each existing track in [trackIds]. */
    suspend fun buildTrackComparisonDataForScoring(trackIds: List<Long>): List<TrackComparisonData> =
        trackIds.distinct().chunked(ID_CHUNK).flatMap { chunk ->
            val tracks = trackDao.getTracksByIds(chunk)
            // Each chunk makes three queries: the tracks, their artists and their album names.
            val artists = trackArtistDao.getArtistsForTracks(chunk).groupBy { it.trackId }
            // Only album names are loaded here, not full album rows.
            val albumNames = trackAlbumDao.getAlbumNamesForTracks(chunk).groupBy({ it.trackId }, { it.albumName })
            // Ids without a track row yield nothing, so the result can be shorter than trackIds.
            tracks.map { track ->
                TrackComparisonData(
                    trackId = track.trackId,
                    title = track.title,
                    artists = artists[track.trackId].orEmpty().sortedBy { it.position }.map { it.artistName },
                    durationSeconds = track.durationSeconds,
                    albumNames = albumNames[track.trackId].orEmpty(),
                    releaseDate = track.releaseDate?.toString(),
                    bpm = track.bpm,
                    key = track.keyNote,
                )
            }
        }

    /** Tangle has no stored source row: its lists and tracks name the synthetic source id. */
    private suspend fun resolveSource(type: SourceTypeEntity, sourceId: Long, cache: MutableMap<Long, Source?>): Source? =
        if (type == SourceTypeEntity.Tangle) {
            // Tangle sources are built directly from the id and never go through the cache or
            // sourceResolver.
            Source.Tangle(sourceId)
        } else {
            // A null result is not kept by getOrPut, so an unresolvable source id is asked for
            // again at each later use within the call.
            cache.getOrPut(sourceId) { sourceResolver.getSourceOrNull(sourceId) }
        }

    /**
     * The first null column returns null from the whole function, so a partly filled row counts as
     * having no stored capabilities.
     */
    private fun TagEntity.storedCapabilities(): ListCapabilities? = ListCapabilities(
        canGetTracks = canGetTracks ?: return null,
        canAddTracks = canAddTracks ?: return null,
        canRemoveTracks = canRemoveTracks ?: return null,
        hasOrder = hasOrder ?: return null,
        canReorder = canReorder ?: return null,
        allowsDuplicateTracks = allowsDuplicateTracks ?: return null,
        canRenameAtSource = canRenameAtSource ?: return null,
        canDeleteAtSource = canDeleteAtSource ?: return null,
        canPlaceInFolder = canPlaceInFolder ?: return null,
    )

    /** Inverse of `ImageItem.toEntity`: "file" rows are local paths, every other row a URL. */
    private fun ImageEntity.toImageItem(): ImageItem? =
        if (imageType == "file") path?.let { ImageItem.FileItem(it) } else url?.let { ImageItem.UrlItem(it) }
}
