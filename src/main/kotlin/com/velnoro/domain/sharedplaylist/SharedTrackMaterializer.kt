/*
 * Turns a shared-track record into a local track id, reusing what this device already holds and
 * saving only what is missing. Resolution starts in resolveTrackId, which scans source instances
 * for each paired platform ref and then takes either the Tangle-only path or the save-new-track
 * path. Source instances made along the way go into a list owned by the public entry point, and
 * each id in it is passed to deleteIfUnusedPending once the save or attach has run, whatever its
 * outcome. Repository failures are logged and become a null id or a skipped attach; none is
 * rethrown.
 */
package com.velnoro.domain.sharedplaylist

import arrow.core.Either
import com.velnoro.p3.api.sharedplaylist.SharedTrack
import com.velnoro.p3.api.sharedplaylist.SharedTrackRef
import com.velnoro.p3.domain.library.TrackIdFinder
import com.velnoro.p3.logging.Logger2
import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource

/**
 * Resolves the local track a shared-track record refers to on this device.
 *
 * - it carries a platform ref already held → find it by its [TrackSource];
 * - it carries only a Tangle ref → look it up by sync id, then by metadata,
 *   before saving a placeholder;
 * - otherwise → save the track, attaching every platform instance it carries.
 */
class SharedTrackMaterializer(
    private val trackRepository: TrackRepository,
    private val sourceRepository: SourceRepository,
    private val logger: Logger2,
) {
    /**
     * Returns the first id found. Refs are tried in the order pairRefsBySource yields them, and
     * for each ref every instance of its type is checked, disabled ones included. Null when no ref
     * matches or the track has no paired refs.
     */
    suspend fun findTrackIdAcrossSources(track: SharedTrack): Long? {
        val platformRefs = SharedTrackMapper.pairRefsBySource(track)
        for ((type, ref) in platformRefs) {
            for (source in sourceRepository.getByTypeIncludingDisabled(type)) {
                trackRepository.findTrackIdBySource(source.source, ref.id)?.let { return it }
            }
        }
        return null
    }

    /**
     * Resolve the track to a local id, saving it as a new track when it is not
     * held yet. Null when it can be neither found nor saved.
     */
    suspend fun resolveTrackId(track: SharedTrack): Long? {
        findTrackIdAcrossSources(track)?.let { return it }
        // Reaching this line means no paired ref matched. With no paired refs at all, only a
        // Tangle ref can identify the track, and without one the result is null.
        if (SharedTrackMapper.pairRefsBySource(track).isEmpty()) {
            val tangle = SharedTrackMapper.findTangleRef(track) ?: return null
            return findOrSaveSyncedTrack(track, tangle.id)
        }

        // Collects ids of source instances made while saving, so they are handed to cleanup even
        // when the save fails and trackId is null.
        val created = mutableListOf<Long>()
        val trackId = saveSourcedTrack(track, created)
        deleteUnusedPendingIds(created)
        return trackId
    }

    /**
     * Attach the given refs to the already saved local track, skipping refs
     * whose source instance is already held.
     */
    suspend fun attachPlatformSources(
        trackId: Long,
        refs: List<SharedTrackRef>,
        track: SharedTrack,
    ) {
        val created = mutableListOf<Long>()
        attachSourceRefs(trackId, refs, track, created)
        deleteUnusedPendingIds(created)
    }

    private suspend fun attachSourceRefs(
        trackId: Long,
        refs: List<SharedTrackRef>,
        track: SharedTrack,
        created: MutableList<Long>,
    ) {
        // Copying the track with only the given refs limits the pairing to those refs, while
        // refMetadata still reads the isrc from the whole track.
        val pairRefs = SharedTrackMapper.pairRefsBySource(track.copy(refs = refs))
        val associations = mutableListOf<TrackSource>()
        for ((type, ref) in pairRefs) {
            val source = materializeSourceType(type, created) ?: continue
            // A ref that already belongs to a track is skipped, so attaching the same refs a
            // second time adds nothing.
            val alreadyPresent = trackRepository.findTrackIdBySource(source, ref.id) != null
            if (!alreadyPresent) {
                associations += TrackSource(
                    source = source,
                    idAtSource = ref.id,
                    metadata = refMetadata(ref, track),
                )
            }
        }
        // Nothing new to attach means no repository call and no log.
        if (associations.isEmpty()) return
        // A failed attach is only logged; the caller still passes the created ids to
        // deleteIfUnusedPending afterwards.
        when (trackRepository.attachPlatformInstancesToTrack(trackId, associations)) {
            is Either.Left -> {
                logger.warn("SharedTrackMaterializer") { attachFailedMessage(associations, trackId) }
            }
            is Either.Right -> Unit
        }
    }

    private suspend fun materializeSourceType(
        type: SourceType,
        created: MutableList<Long>,
    ): Source? {
        // An existing instance of the type is reused, enabled or not, and only the first one is
        // taken, whereas findTrackIdAcrossSources checks them all.
        sourceRepository.getByTypeIncludingDisabled(type).firstOrNull()?.let { return it.source }
        // Only these seven types can be created here. Any other type with no existing instance
        // yields null, and the callers then skip that ref.
        val result = when (type) {
            SourceType.Spotify -> sourceRepository.getOrCreateSpotify()
            SourceType.Tidal -> sourceRepository.getOrCreateTidal()
            SourceType.AppleMusic -> sourceRepository.getOrCreateAppleMusic()
            SourceType.YouTube -> sourceRepository.getOrCreateYouTube()
            SourceType.Soundcloud -> sourceRepository.getOrCreateSoundcloud()
            SourceType.Bandcamp -> sourceRepository.getOrCreateBandcamp()
            SourceType.Discogs -> sourceRepository.getOrCreateDiscogs()
            else -> return null
        }
        return when (result) {
            is Either.Right -> {
                // Recorded so the public entry point can pass it to deleteIfUnusedPending after
                // the save or attach.
                created += result.value.id
                result.value
            }
            is Either.Left -> {
                logger.warn("SharedTrackMaterializer") { sourceCreateFailedMessage(type) }
                null
            }
        }
    }

    private suspend fun saveSourcedTrack(
        track: SharedTrack,
        created: MutableList<Long>,
    ): Long? {
        val associations = mutableListOf<TrackSource>()
        for ((type, ref) in SharedTrackMapper.pairRefsBySource(track)) {
            val source = materializeSourceType(type, created) ?: continue
            associations += TrackSource(
                source = source,
                idAtSource = ref.id,
                metadata = refMetadata(ref, track),
            )
        }
        // The first ref whose source could be found or created becomes the root source, and the
        // rest go in as metaSources. For example, if a Tidal ref comes first but its source cannot
        // be created, a later Spotify ref becomes the root.
        val root = associations.firstOrNull()
        if (root == null) {
            logger.warn("SharedTrackMaterializer") { noPlatformMessage(track) }
            return null
        }
        val sourcedTrack = buildSourcedTrack(track, root, associations.drop(1), syncId = null)
        when (trackRepository.saveTrack(sourcedTrack)) {
            is Either.Left -> {
                logger.warn("SharedTrackMaterializer") { saveFailedMessage(track) }
                return null
            }
            is Either.Right -> Unit
        }
        // The save result carries no id, so the new id is read back by the root's source and id at
        // source. This is null if that lookup misses.
        return trackRepository.findTrackIdBySource(root.source, root.idAtSource)
    }

    /**
     * Find or save a track that carries only a Tangle ref. Looks it up by sync
     * id, then by metadata, and otherwise saves a placeholder under
     * [SOURCE_TANGLE].
     */
    private suspend fun findOrSaveSyncedTrack(track: SharedTrack, syncId: String): Long? {
        // Lookups by sync id and then by metadata come first, so a track already held is reused
        // rather than saved again as a placeholder.
        trackRepository.findTrackIdBySyncId(syncId)?.let { return it }
        libraryLookup(track)?.let { return it }

        // A blank isrc adds no metadata; otherwise it is stored uppercased, so "abc123" becomes
        // "ABC123".
        val metadata = track.isrc?.takeIf { it.isNotBlank() }?.let { listOf(Metadata("isrc", it.uppercase())) }.orEmpty()
        val source = TrackSource(
            source = SOURCE_TANGLE,
            idAtSource = syncId,
            metadata = metadata,
        )
        val sourcedTrack = buildSourcedTrack(track, source, others = emptyList(), syncId)
        return when (trackRepository.saveTrack(sourcedTrack)) {
            is Either.Right -> {
                // Read back by sync id first, then by the placeholder's Tangle source and sync id.
                trackRepository.findTrackIdBySyncId(syncId)
                    ?: trackRepository.findTrackIdBySource(SOURCE_TANGLE, syncId)
            }
            is Either.Left -> {
                logger.warn("SharedTrackMaterializer") { placeholderFailedMessage(track) }
                null
            }
        }
    }

    /** Search for the track by metadata; null when absent. */
    private suspend fun libraryLookup(track: SharedTrack): Long? = TrackIdFinder.findTrackId(
        repository = trackRepository,
        title = track.title,
        artists = track.artists,
        // Compared with TrackInfo.duration, which is in seconds, so seconds go in.
        durationMs = track.durationSeconds,
        isrc = track.isrc,
        durationTolerance = 2,
        searchLimit = 50,
    )

    private fun buildSourcedTrack(
        track: SharedTrack,
        source: TrackSource,
        others: List<TrackSource>,
        syncId: String?,
    ): SourcedTrack {
        // A blank url gives no cover; the same image serves as both the track cover and the album
        // cover.
        val cover = track.coverUrl?.takeIf { it.isNotBlank() }?.let { ImageItem.UrlItem(it) }
        // The trimmed album name serves as the root's albumIdAtSource and as the album's id under
        // the root's source, so a blank or whitespace-only name leaves out all album data.
        val album = track.album?.trim()?.takeIf { it.isNotEmpty() }
        // Blank artist names are dropped. Fields that are not filled from the shared record (bpm,
        // key, genres, label, rating and so on) are set to null or left empty.
        return SourcedTrack(
            rootSource = source.copy(albumIdAtSource = album),
            trackInfo = TrackInfo(
                title = track.title,
                artists = track.artists
                    .filter { it.isNotBlank() }
                    .map { Artist(it) },
                bpm = null,
                key = null,
                genres = emptyList(),
                releaseDate = null,
                recordLabel = null,
                duration = track.durationSeconds,
                starRating = null,
                comments = null,
            ),
            tagsAtSource = emptyList(),
            metaSources = others,
            albumSource = album?.let { AlbumSource(source = source.source, idAtSource = it) },
            albumInfo = album?.let { AlbumInfo(name = it, albumCover = cover) },
            trackCover = cover,
            syncIdOverride = syncId,
        )
    }

    /**
     * Runs over every collected id in creation order, one repository call each.
     */
    private suspend fun deleteUnusedPendingIds(trackIds: List<Long>) {
        for (id in trackIds) {
            sourceRepository.deleteIfUnusedPending(id)
        }
    }

    /**
     * Adds the url and then the isrc, each only when it is not blank. The isrc is uppercased the
     * same way as on the placeholder path.
     */
    private fun refMetadata(ref: SharedTrackRef, track: SharedTrack): List<Metadata> = buildList {
        ref.url?.takeIf { it.isNotBlank() }?.let { add(Metadata("url", it)) }
        track.isrc?.takeIf { it.isNotBlank() }?.let { add(Metadata("isrc", it.uppercase())) }
    }

    private fun noPlatformMessage(track: SharedTrack): String =
        "Shared track \'${track.title}\' has no platform this device can hold"

    private fun saveFailedMessage(track: SharedTrack): String = "Could not save shared track \'${track.title}\'"

    private fun attachFailedMessage(associations: List<TrackSource>, trackId: Long): String =
        "Could not attach ${associations.size} shared sources to track $trackId"

    private fun placeholderFailedMessage(track: SharedTrack): String =
        "Could not save a placeholder for shared track \'${track.title}\'"

    private fun sourceCreateFailedMessage(type: SourceType): String =
        "Could not create a $type source for a shared track"

    private companion object {
        /**
         * One shared Tangle source is used both to save every placeholder and for the read-back
         * lookup after the save.
         */
        val SOURCE_TANGLE: Source.Tangle = Source.Tangle(0L)
    }
}
