/*
 * Writes sourced tracks into the catalog and returns each outcome as an Either; a non-cancellation
 * exception is logged and becomes Marker.DatabaseError. For each track, saveTracks opens a writer
 * transaction that runs writeTrack. writeTrack finds or creates the parent track, then replaces
 * its artists and genres, upserts the source tracks, and links the album, tags and playlist
 * positions. Parent ids that writeTrack newly creates are collected as pending tracks. After the
 * loop, entangle scores each pending track against its candidates and may merge it into one.
 * attachPlatformInstancesToTrack and addAlbumSources are separate entry points that reuse the same
 * DAOs.
 */
package com.velnoro.p3.data.room.operations

import androidx.room3.immediateTransaction
import arrow.core.Either
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.domain.merge.SimilarityScorer
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.domain.merge.normalizeText
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.mappers.trackArtistEntities
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.data.room.useWriterConnection
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.matchcache.MergeSink
import com.velnoro.p3.platform.matchcache.MetadataObservationSubmitter
import com.velnoro.p3.platform.matchcache.UnifiedObservationSubmitter
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock

/**
 * Writes source tracks into the catalog: the parent track with its artists and genres, the source
 * track row, its metadata, cover, tags and playlist positions. Each track is written in its own
 * write transaction. A track saved under a new parent is then entangled with an existing parent
 * whose comparison scores as the same recording.
 */
@Suppress("LongParameterList")
class TrackWriteOperations internal constructor(
    internal val trackDao: TrackDao,
    private val imageDao: ImageDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val metadataDao: EntityMetadataDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val albumDao: AlbumDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val trackTagOps: TrackTagOperations,
    private val trackMergeOps: TrackMergeOperations,
    private val mergeSuggestionDao: MergeSuggestionDao,
    internal val entityBuilders: EntityBuilders,
    private val syncMergeBatchReporter: MergeSink?,
    private val analytics: AnalyticsTracker,
    private val metadataObservationSubmitter: MetadataObservationSubmitter?,
    private val sourceVisibilityWriter: SourceVisibilityWriter,
    private val collectionSyncCaptureOps: CollectionSyncCaptureOperations,
    private val unifiedObservationSubmitter: UnifiedObservationSubmitter?,
    private val database: AppDatabase,
) {
    /** A track that was saved under a new parent track, still to be entangled. */
    data class PendingSyncTrack(val track: SourcedTrack, val newTrackId: Long)

    /** Comparison data of the new tracks and of their candidates, keyed by track id. */
    data class CandidateScoringCache(
        val newTrackData: Map<Long, TrackComparisonData>,
        val candidateData: Map<Long, TrackComparisonData>,
    )

    /**
     * Fetched from Logger2.instance() on every access instead of being held in a field.
     */
    private val logger: Logger2 get() = Logger2.instance()

    /**
     * Wraps the single track in a list and always asks for entanglement.
     */
    suspend fun saveTrack(track: SourcedTrack): Either<Marker, Unit> = saveTracks(listOf(track), true)

    /**
     * Saves [tracks] in order; with [entangle], tracks saved under a new parent are then merged
     * into an existing parent that scores at least [AUTO_ENTANGLE_SCORE].
     */
    suspend fun saveTracks(tracks: List<SourcedTrack>, entangle: Boolean): Either<Marker, Unit> =
        try {
            /**
             * Collects only the tracks that writeTrack gave a new parent id; tracks whose root
             * source already existed never reach entangle.
             */
            val pendings = ArrayList<PendingSyncTrack>()
            for (track in tracks) {
                // An immediate transaction takes the write lock when it begins. Each track commits
                // on its own, so if the third track throws, the first two stay saved and the call
                // still returns Left.
                val newTrackId = database.useWriterConnection { transactor ->
                    transactor.immediateTransaction { writeTrack(track) }
                }
                if (newTrackId != null) pendings += PendingSyncTrack(track, newTrackId)
                // Visibility updates run after that track's transaction has committed, outside it,
                // so they see the rows just written.
                if (track.importVisibilityUpdates.isNotEmpty()) {
                    sourceVisibilityWriter.applyVisibilityUpdates(track.importVisibilityUpdates)
                }
            }
            /**
             * Runs only after every track has committed. An exception here still returns Left,
             * although all the tracks stay saved.
             */
            if (entangle) entangle(pendings)
            Either.Right(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine stops, instead of the
            // cancellation being reported as a database error.
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Failed to save tracks: ${e.message}" }
            Either.Left(Marker.DatabaseError)
        }

    suspend fun applyVisibilityUpdates(updates: List<PendingSourceVisibilityUpdate>) {
        sourceVisibilityWriter.applyVisibilityUpdates(updates)
    }

    /**
     * Links [sources] to the existing track [trackId]: each becomes a source track of it (moved
     * there if it belonged to another track). A non-null [cover] becomes the track's cover.
     */
    suspend fun attachPlatformInstancesToTrack(
        trackId: Long,
        sources: List<TrackSource>,
        cover: ImageItem?,
    ): Either<Marker, Unit> =
        try {
            // The parent is read outside the transaction. An unknown trackId returns FAILED before
            // anything is written.
            val parent = trackDao.getTrackById(trackId)
            if (parent == null) {
                Either.Left(Marker.FAILED)
            } else {
                database.useWriterConnection { transactor ->
                    transactor.immediateTransaction {
                        // One image row is inserted and shared by every source in the list; with a
                        // null cover, no image is written and the source rows keep their own cover
                        // ids.
                        val coverImageId = cover?.let { imageDao.insertImage(it.toEntity()) }
                        for (source in sources) {
                            // Called without a SourcedTrack, so the row keeps its existing fields
                            // and falls back to the parent only for title and duration.
                            upsertSourceTrack(source, parent, coverImageId)
                        }
                        // Writes the parent snapshot read before the transaction, with only the
                        // cover id changed.
                        if (coverImageId != null) trackDao.updateTrack(parent.copy(coverImageId = coverImageId))
                    }
                }
                Either.Right(Unit)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Failed to attach sources to track $trackId: ${e.message}" }
            Either.Left(Marker.DatabaseError)
        }

    /**
     * Adds [sources] to the album of track [trackId]. Left when the track has no album.
     */
    suspend fun addAlbumSources(trackId: Long, sources: List<AlbumSource>): Either<Marker, Unit> =
        try {
            // Only the first album id is used when the track is linked to several albums.
            val albumId = trackAlbumDao.getAlbumIdsForTrack(trackId).firstOrNull()
            if (albumId == null) {
                Either.Left(Marker.FAILED)
            } else {
                // These inserts run outside a transaction, so an exception on the third source
                // leaves the first two inserted.
                for (source in sources) {
                    albumSourceDao.insert(
                        AlbumSourceEntity(
                            albumId = albumId,
                            albumSource = source.source.type.toEntity(),
                            albumIdAtSource = source.idAtSource,
                            sourceId = source.source.id,
                        ),
                    )
                }
                Either.Right(Unit)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Failed to add album sources to track $trackId: ${e.message}" }
            Either.Left(Marker.DatabaseError)
        }

    /**
     * Candidate parent ids for each pending track, found in memory over all stored title and
     * artist norms; [excludedCandidateIds] never count.
     */
    internal suspend fun inMemoryCandidates(
        pendings: List<PendingSyncTrack>,
        excludedCandidateIds: Set<Long>,
    ): Map<Long, List<Long>> {
        // All stored title and artist norms are loaded once per call and shared by every pending
        // track.
        val matcher = EntanglementCandidateMatcher(trackDao.getEntanglementCandidateNorms())
        return pendings.associate { pending ->
            val data = pending.track.trackInfo
            // The pending track's own new id is excluded so it cannot match itself. Artist names
            // are normalised, blanks are dropped and duplicates collapse, so "DJ X" and "dj x"
            // would count once if normalizeText folds case.
            pending.newTrackId to matcher.candidates(
                excludeTrackId = pending.newTrackId,
                normalisedTitle = normalizeText(data.title),
                sanitisedArtists = data.artists.map { normalizeText(it.name) }.filter { it.isNotBlank() }.distinct(),
            ).filterNot { it in excludedCandidateIds }
        }
    }

    /**
     * Writes one track inside the caller's transaction. Returns the id of a newly created parent
     * track, or null when the source track already existed.
     */
    private suspend fun writeTrack(track: SourcedTrack): Long? {
        val root = track.rootSource
        // Source type, source id and id at source together decide whether this root source is new.
        val existing = sourceTrackDao.getBySourceAndIdAtSource(root.source.type.toEntity(), root.source.id, root.idAtSource)
        // A present cover is inserted as a new image row even when the track already exists.
        val coverImageId = track.trackCover?.let { imageDao.insertImage(it.toEntity()) }
        val parentId: Long
        val newTrackId: Long?
        if (existing == null) {
            // The freshly inserted cover replaces whatever cover id the mapped entity carried.
            val entity = track.toEntity().let { if (coverImageId != null) it.copy(coverImageId = coverImageId) else it }
            parentId = trackDao.insertTrack(entity)
            // Only this branch yields a non-null id, which marks the track for entanglement.
            newTrackId = parentId
        } else {
            parentId = existing.parentTrackId
            newTrackId = null
            // Catalogue facts are filled in only when missing: stored bpm 124 stays even if the
            // import says 126. Star rating, comments and cover take the incoming value: an
            // incoming rating of 4 replaces a stored 3. A blank incoming title keeps the stored
            // one. Nothing is updated if the parent row is gone.
            trackDao.getTrackById(parentId)?.let { stored ->
                val info = track.trackInfo
                trackDao.updateTrack(
                    stored.copy(
                        title = info.title.ifBlank { stored.title },
                        bpm = stored.bpm ?: info.bpm,
                        keyNote = stored.keyNote ?: info.key,
                        releaseDate = stored.releaseDate ?: info.releaseDate,
                        label = stored.label ?: info.recordLabel,
                        durationSeconds = stored.durationSeconds ?: info.duration,
                        starRating = info.starRating ?: stored.starRating,
                        comments = info.comments ?: stored.comments,
                        coverImageId = coverImageId ?: stored.coverImageId,
                    ),
                )
            }
        }
        // Runs for both new and existing parents, so incoming artists and genres replace the
        // stored links.
        writeArtistsAndGenres(parentId, track)
        // Re-read so the source-track upsert uses the merged parent row. If the parent is missing,
        // the source, album and tag writes are skipped.
        val parent = trackDao.getTrackById(parentId) ?: return newTrackId
        // Only the root source gets its fields from the track. Its id is the one the album and tag
        // writes attach to.
        val sourceTrackId = upsertSourceTrack(root, parent, coverImageId, track)
        // Metadata sources get the parent link and cover, but none of the track's fields.
        for (meta in track.metaSources) upsertSourceTrack(meta, parent, coverImageId)
        writeAlbum(parentId, sourceTrackId, track)
        writeTags(sourceTrackId, track)
        return newTrackId
    }

    private suspend fun writeArtistsAndGenres(trackId: Long, track: SourcedTrack) {
        val info = track.trackInfo
        if (info.artists.isNotEmpty()) {
            // Every artist name is inserted before the links are rewritten. An empty artist list
            // leaves the existing links untouched rather than clearing them.
            info.artists.forEach { artistDao.insertArtist(ArtistEntity(name = it.name)) }
            // The old links are deleted before the new ones are inserted, so the stored set equals
            // the incoming list.
            trackArtistDao.deleteArtistsForTrack(trackId)
            trackArtistDao.insertAllTrackArtists(trackArtistEntities(trackId, info.artists.map { it.name }))
        }
        if (info.genres.isNotEmpty()) {
            // Same replace rule as artists: genres are inserted first, then the links are cleared
            // and rewritten, and only when the list is non-empty.
            genreDao.insertAllGenres(info.genres.map { GenreEntity(name = it.name) })
            trackGenreDao.deleteGenresForTrack(trackId)
            trackGenreDao.insertAll(info.genres.map { TrackGenreEntity(trackId = trackId, genreName = it.name) })
        }
    }

    /**
     * Inserts or updates the source track of [source] under [parent], with its metadata; the
     * fields come from [track] when given, else from the parent. Returns the source track id.
     */
    private suspend fun upsertSourceTrack(
        source: TrackSource,
        parent: TrackEntity,
        coverImageId: Long?,
        track: SourcedTrack? = null,
    ): Long {
        val sourceType = source.source.type.toEntity()
        val existing = sourceTrackDao.getBySourceAndIdAtSource(sourceType, source.source.id, source.idAtSource)
        // One timestamp serves as createdAt for a new row and as updatedAt for either case.
        val now = Clock.System.now()
        val info = track?.trackInfo
        // Precedence is incoming info, then the existing row, then the parent. With no incoming
        // bpm and a stored bpm of 120, the row keeps 120. A new row written without a track takes
        // its title and duration from the parent.
        val entity = SourceTrackEntity(
            id = existing?.id ?: 0L,
            parentTrackId = parent.trackId,
            sourceType = sourceType,
            sourceId = source.source.id,
            idAtSource = source.idAtSource,
            localObservationSubjectId = existing?.localObservationSubjectId,
            albumId = existing?.albumId,
            trackCoverImageId = coverImageId ?: existing?.trackCoverImageId,
            title = info?.title ?: existing?.title ?: parent.title,
            artistsJson = info?.let { Json.encodeToString(it.artists.map { artist -> artist.name }) } ?: existing?.artistsJson,
            albumName = track?.albumInfo?.name ?: existing?.albumName,
            durationSeconds = info?.duration ?: existing?.durationSeconds ?: parent.durationSeconds,
            bpm = info?.bpm ?: existing?.bpm,
            keyNote = info?.key ?: existing?.keyNote,
            releaseDate = info?.releaseDate ?: existing?.releaseDate,
            label = info?.recordLabel ?: existing?.label,
            starRating = info?.starRating ?: existing?.starRating,
            comments = info?.comments ?: existing?.comments,
            colorId = info?.color?.id ?: existing?.colorId,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
        )
        // A new row's id comes from the insert; an existing row is updated in place and keeps its
        // id.
        val id = if (existing == null) sourceTrackDao.insert(entity) else entity.id.also { sourceTrackDao.update(entity) }
        // This source's metadata is replaced only when the incoming list is non-empty; an empty
        // list keeps the stored rows.
        if (source.metadata.isNotEmpty()) {
            metadataDao.deleteMetadataForEntityAtSource(source.idAtSource, MetadataEntityType.Track, sourceType, source.source.id)
            metadataDao.insertAll(source.metadata.toEntity(MetadataEntityType.Track, source.idAtSource, source.source))
        }
        return id
    }

    /** Links the track to the album named by [SourcedTrack.albumInfo], creating it when unknown. */
    private suspend fun writeAlbum(trackId: Long, sourceTrackId: Long, track: SourcedTrack) {
        // A track without album info leaves the album links and the source row's album id as they
        // were.
        val info = track.albumInfo ?: return
        val albumSource = track.albumSource
        // An explicit album id wins. Without one, the album is looked up by its source identity.
        val knownId = info.id
            ?: albumSource?.let {
                albumSourceDao.findAlbumIdForSource(it.source.type.toEntity(), it.source.id, it.idAtSource)
            }
        // When neither gives an id, a new album row is inserted, with a cover image inserted first
        // if one is present.
        val albumId = knownId ?: albumDao.insertAlbum(
            com.velnoro.p3.data.room.entities.AlbumEntity(
                name = info.name,
                albumCoverImageId = info.albumCover?.let { imageDao.insertImage(it.toEntity()) },
            ),
        )
        // The album source is recorded only for a newly created album, so the next import of the
        // same album source resolves to this id.
        if (albumSource != null && knownId == null) {
            albumSourceDao.insert(
                AlbumSourceEntity(
                    albumId = albumId,
                    albumSource = albumSource.source.type.toEntity(),
                    albumIdAtSource = albumSource.idAtSource,
                    sourceId = albumSource.source.id,
                ),
            )
        }
        // The album is linked to the parent track.
        trackAlbumDao.insertTrackAlbumCrossRef(TrackAlbumEntity(trackId = trackId, albumId = albumId))
        // The source row is re-read and then given the same album id.
        sourceTrackDao.getById(sourceTrackId)?.let { sourceTrackDao.update(it.copy(albumId = albumId)) }
    }

    /** Tags the source track with its tags at source and stores its playlist positions. */
    private suspend fun writeTags(sourceTrackId: Long, track: SourcedTrack) {
        for (tag in track.tagsAtSource) {
            // The tag must exist before a cross reference to it is inserted.
            trackTagOps.ensureTagPersisted(tag)
            val key = tag.toDbKey()
            sourceTrackTagDao.insertIgnore(
                SourceTrackTagEntity(
                    sourceTrackId = sourceTrackId,
                    tagSource = key.tagSource,
                    sourceId = key.sourceId,
                    tagIdAtSource = key.tagIdAtSource,
                    status = CrossRefStatus.ACTIVE,
                ),
            )
        }
        // Every position entry becomes its own row: a track at positions 3 and 17 of one playlist
        // gives two rows.
        for (playlist in track.playlistPositions) {
            val tagSource = playlist.playlistTagSource.type.toEntity()
            for (entry in playlist.positions) {
                sourceTrackPlaylistPositionDao.insert(
                    SourceTrackPlaylistPositionEntity(
                        sourceTrackId = sourceTrackId,
                        tagSource = tagSource,
                        sourceId = playlist.playlistTagSource.id,
                        tagIdAtSource = playlist.playlistTagId,
                        position = entry.position,
                        addedAt = entry.addedAt,
                        playlistItemIdAtSource = entry.playlistItemIdAtSource,
                    ),
                )
            }
        }
    }

    /**
     * Merges each new parent track into its best-scoring candidate when that score reaches
     * [AUTO_ENTANGLE_SCORE]; the existing track stays the primary.
     */
    private suspend fun entangle(pendings: List<PendingSyncTrack>) {
        // An empty batch returns before any candidate lookup.
        if (pendings.isEmpty()) return
        val newIds = pendings.map { it.newTrackId }.toSet()
        val (candidatesByNewId, cache) = retrieveCandidatesAndPreloadComparisonData(pendings, this, newIds)
        for (pending in pendings) {
            // A pending track without preloaded comparison data is skipped.
            val newData = cache.newTrackData[pending.newTrackId] ?: continue
            // Candidates scoring 0.85 and 0.93 give best 0.93. Candidates without comparison data
            // are dropped before scoring.
            val best = candidatesByNewId[pending.newTrackId].orEmpty()
                .mapNotNull { id -> cache.candidateData[id]?.let { id to SimilarityScorer.score(newData, it).score } }
                .maxByOrNull { it.second }
                ?: continue
            // A best score of 0.88 leaves both tracks separate; 0.93 merges them.
            if (best.second >= AUTO_ENTANGLE_SCORE) {
                // The existing candidate is passed as the primary, so the new parent is merged
                // into it.
                trackMergeOps.mergeTracks(listOf(best.first, pending.newTrackId), best.first)
            }
        }
    }

    private companion object {
        /**
         * Tag passed to the logger for every error in this class.
         */
        const val TAG = "TrackWriteOperations"

        /** Score from which two tracks are taken as one recording (as the merge scanner's auto-merge). */
        const val AUTO_ENTANGLE_SCORE = 0.9
    }
}
