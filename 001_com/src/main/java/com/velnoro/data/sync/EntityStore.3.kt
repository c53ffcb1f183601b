package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.logging.Logger

// Applies remote entity changes to local storage by their entity type.
class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
) {
    // In-memory lookups kept while applying remote changes.
    private class SyncCaches {
        val sourceInstances: HashMap<String, SourceInstanceEntity> = HashMap()
        /**
         * A null middle value is a valid key, so all entries with null there share one slot for
         * each source type and string pair.
         */
        val tags: HashMap<Triple<SourceTypeEntity, Long?, String>, TagEntity> = HashMap()
        val stringCache: HashMap<String, String> = HashMap()
    }

    private companion object

    /**
     * Routes one remote change by its entity type string, which must match exactly, case included.
     * Handlers that return nothing always yield AuthResult(true). Tag, tag_membership,
     * album_source and playlist_position wrap a Boolean outcome. Track_album, track_artist,
     * track_genre, source_track and visibility_override return their own AuthResult.
     */
    private suspend fun applyEntity(
        entityType: String,
        pushId: String,
        pushIdB: String,
        deleted: Boolean,
    ): AuthResult = when (entityType) {
        "preference" -> {
            // Preferences are only queued here, not written, yet the record is still reported with
            // AuthResult(true).
            enqueuePreferenceUpdate(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "tag" ->
            AuthResult(syncTag(pushId, pushIdB, deleted))
        "tag_membership" ->
            AuthResult(processTagMembership(pushId, pushIdB, deleted))
        "source_default_tag" -> {
            syncDefaultTag(pushIdB, deleted)
            AuthResult(true)
        }
        "link_group" -> {
            syncLinkGroup(pushIdB, deleted)
            AuthResult(true)
        }
        "album" -> {
            syncAlbumPayload(pushIdB, deleted)
            AuthResult(true)
        }
        "album_source" ->
            AuthResult(syncAlbumSource(pushIdB, deleted))
        "track_album" ->
            applyTrackAlbumSync(pushIdB, deleted)
        "track_split" -> {
            applyTrackSplit(pushIdB, deleted)
            AuthResult(true)
        }
        "artist" -> {
            syncArtist(pushIdB, deleted)
            AuthResult(true)
        }
        "track_artist" ->
            applyTrackArtistSync(pushIdB, deleted)
        "genre" -> {
            applyGenreSync(pushIdB, deleted)
            AuthResult(true)
        }
        "track_genre" ->
            applyTrackGenreSync(pushIdB, deleted)
        "image" -> {
            syncImage(pushIdB, deleted)
            AuthResult(true)
        }
        "track" -> {
            syncTrack(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "source_instance" -> {
            applySourceInstance(pushIdB, deleted)
            AuthResult(true)
        }
        "snapshot" -> {
            applySnapshotPayload(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "source_track" ->
            syncTrackPayload(pushId, pushIdB, deleted)
        "playlist_position" ->
            AuthResult(applyPlaylistPosition(pushId, pushIdB, deleted))
        "visibility_override" ->
            syncVisibilityOverride(pushId, pushIdB, deleted)
        "capture_match_hint" -> {
            applyCaptureMatchHint(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "saved_filter" -> {
            importSavedFilter(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "library_folder" -> {
            syncLibraryFolder(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "capture_extraction_state" -> {
            applyCaptureState(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "capture_post" -> {
            applyCapturePostSync(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "capture_post_parse" -> {
            applyCapturePostParseSync(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "capture_extraction" -> {
            applyCaptureExtraction(pushId, pushIdB, deleted)
            AuthResult(true)
        }
        "entity_alias" -> {
            // Only pushIdB is passed and deleted is not, so this call is the same whether or not
            // the record is a deletion.
            upsertEntityAlias(pushIdB)
            AuthResult(true)
        }
        else -> {
            // An unknown type is logged and gets applied = false, while the leading flag stays
            // true as for handled types. That lets callers tell a skipped record from an applied
            // one.
            Logger.getInstance().warn("CollectionRemoteEntityApplicator") { unknownEntityTypeMessage(entityType) }
            AuthResult(true, applied = false)
        }
    }

}
