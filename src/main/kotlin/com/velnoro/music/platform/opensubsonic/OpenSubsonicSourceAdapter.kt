/*
 * Turns one OpenSubsonic source into a read-only sync backend. observeChanges looks up the stored
 * account and then emits progress updates and one snapshot bundle per list: first the
 * whole-library collection when the account imports it, then each server playlist, and last a
 * Success update. collectionTracks chooses between Funkwhale's REST track listing and a walk over
 * every Subsonic album. funkwhaleTracks can refresh an expired token once and save the new tokens
 * to the account store. bundle turns songs into a Tag, SourcedTracks and a TagSnapshot that share
 * the same positions.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.subsonic.SubsonicClient
import com.velnoro.p3.platform.subsonic.SubsonicException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.cancellation.CancellationException

/**
 * The sync backend of one OpenSubsonic source: reads the server's playlists and, when the account
 * imports the whole library, its collection (every album of a personal server; on Funkwhale the
 * user's own tracks). Nothing is written back to the server.
 */
internal class OpenSubsonicSourceAdapter(
    private val source: Source.OpenSubsonic,
    private val accountStore: OpenSubsonicAccountStore,
    private val subsonicClient: SubsonicClient,
    private val funkwhaleApi: FunkwhaleApi,
    private val funkwhaleOAuth: FunkwhaleOAuth,
    private val logger: Logger2,
) : SyncBackend {

    override suspend fun loadSource(): Source = source

    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.OpenSubsonic)

    /**
     * ids narrows the sync: null reads everything; otherwise the library is read only when
     * COLLECTION is among the ids, and only playlists whose server id is listed are read. The
     * playlist index is still fetched in every case, so ids = {"Collection"} reads the library
     * plus the index, but no playlist bodies.
     */
    override fun observeChanges(ids: Set<String>?): Flow<SyncUpdate> = flow {
        val account = accountStore.findAccount(source)
        // Without a stored account nothing is fetched, and the flow ends after one Unauthorized
        // update with no Success.
        if (account == null) {
            emit(SyncUpdate.Unauthorized("No sign-in for ${source.host}"))
            return@flow
        }
        try {
            if (ids == null || COLLECTION in ids) {
                emit(SyncUpdate.Progress("Reading the library of ${source.host}..."))
                // A null result means the account does not import its library, so no collection
                // bundle is emitted; an empty list still emits an empty bundle.
                collectionTracks(account)?.let { songs ->
                    emit(SyncUpdate.Bundle(bundle(COLLECTION, COLLECTION, TagType.Collection, PlatformListKinds.opensubsonicCollection, songs)))
                }
            }
            val playlists = subsonicClient.fetchPlaylists(account.serverUrl, account.auth)
                .filter { ids == null || it.id in ids }
            for ((index, summary) in playlists.withIndex()) {
                // The count starts at 1, so the third of five playlists reports 3 of 5.
                emit(SyncUpdate.Progress("Reading playlist ${summary.name ?: summary.id}", index + 1, playlists.size))
                val playlist = subsonicClient.fetchPlaylist(account.serverUrl, account.auth, summary.id)
                val songs = playlist.entry.map { TrackMapper.fromSubsonic(it) }
                // The full playlist's name wins, then the summary's, then the id, so a bundle
                // always gets a non-null name.
                val name = playlist.name ?: summary.name ?: summary.id
                emit(SyncUpdate.Bundle(bundle(summary.id, name, TagType.Playlist, PlatformListKinds.opensubsonicPlaylist, songs)))
            }
            // Success is reached only when every requested list was read; a failure below replaces
            // it with a single error update.
            emit(SyncUpdate.Success(emptyList()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broad catches, so stopping the collector ends
            // the flow instead of being reported as a failed sync.
            throw e
        } catch (e: SubsonicException) {
            logger.warn(TAG) { "Music server sync of ${source.host} failed: ${e.message}" }
            // Only Subsonic auth errors become Unauthorized; every other Subsonic failure is
            // reported as a general sync error.
            emit(if (e.isAuthError) SyncUpdate.Unauthorized("${source.host} refused the sign-in") else syncError("Music server sync failed", e))
        } catch (e: Exception) {
            // Other exceptions are logged by class name only, and their message stays out of the
            // log.
            logger.warn(TAG) { "Music server sync of ${source.host} failed: ${e::class.simpleName}" }
            emit(syncError("Music server sync failed", e))
        }
    }

    // Read-only: the server's lists are not changed from here.
    override suspend fun applyOpsForId(id: String, ops: SyncChange, snapshot: TagSnapshot?): String? = null

    /** The whole library, or null when this account does not import it. */
    private suspend fun collectionTracks(account: OpenSubsonicAccount): List<OpenSubsonicTrack>? = when {
        // Funkwhale is checked first. When uploadsMissing is set, a Funkwhale account falls
        // through to the importsWholeLibrary branch below.
        account.profile is OpenSubsonicProfile.Funkwhale && !account.uploadsMissing ->
            funkwhaleTracks(account).map(TrackMapper::fromFunkwhale)
        // One request lists the albums, then one request per album follows, so 20 albums cost 21
        // calls. Songs keep the album order.
        account.importsWholeLibrary ->
            subsonicClient.getAlbumSummaries(account.serverUrl, account.auth).flatMap { album ->
                subsonicClient.fetchAlbum(account.serverUrl, account.auth, album.id).song.map { TrackMapper.fromSubsonic(it) }
            }
        else -> null
    }

    /** The user's Funkwhale tracks; a rejected token is refreshed once and stored. */
    private suspend fun funkwhaleTracks(account: OpenSubsonicAccount): List<FunkwhaleTrack> {
        // Without a REST token the collection is an empty list rather than null, so an empty
        // collection bundle is still emitted.
        val token = account.restToken ?: return emptyList()
        return try {
            funkwhaleApi.fetchAllTracks(account.serverUrl, token)
        } catch (e: FunkwhaleHttpError) {
            val client = account.oauthClient
            val refreshToken = account.refreshToken
            // A retry happens only for an auth failure with both an OAuth client and a refresh
            // token stored; every other error goes up to observeChanges.
            if (!e.isAuthFailure || client == null || refreshToken == null) throw e
            val tokens = funkwhaleOAuth.refreshAccessToken(account.serverUrl, client, refreshToken)
            // The new tokens are saved before the retry. When the server returns no new refresh
            // token, the old one is kept. A failure of the second fetch is not caught here.
            accountStore.saveAccount(account.copy(restToken = tokens.accessToken, refreshToken = tokens.refreshToken ?: refreshToken))
            funkwhaleApi.fetchAllTracks(account.serverUrl, tokens.accessToken)
        }
    }

    /**
     * Builds one list's snapshot. The snapshot items are read back from the tracks just built, so
     * the tag, the tracks and the snapshot positions agree.
     */
    private fun bundle(
        id: String,
        name: String,
        type: TagType,
        kind: PlatformListKind,
        songs: List<OpenSubsonicTrack>,
    ): PlatformSnapshotBundle {
        // The tag id is the list id within this source, so the collection and each playlist map to
        // separate tags.
        val tag = Tag(TagSource.Active(source, id), name, type, null, platformListKind = kind)
        // A song listed twice keeps its first position.
        val tracks = songs.distinctBy { it.id }.mapIndexed { position, song ->
            TrackMapper.toTrack(
                source,
                song,
                OpenSubsonicOwnership.None,
                tag,
                position,
                song.coverArt?.let { CoverUrlCodec.buildCoverUrl(source, it) },
            )
        }
        // Each item reuses the id, position and addedAt stored on the track through its first list
        // position. For songs a, b, a this gives a at 0 and b at 1.
        val items = tracks.map { track ->
            val entry = track.playlistPositions.first().positions.first()
            SnapshotItem(entry.trackIdAtSource, entry.position, entry.addedAt)
        }
        return PlatformSnapshotBundle(TagSnapshot(source, id, items, name), tag, tracks.toSet<SourcedTrack>())
    }

    /**
     * COLLECTION serves as both the collection's tag id and its display name, and an ids set must
     * contain it for the library to be read.
     */
    private companion object {
        const val TAG = "OpenSubsonicSync"
        /** Tag id of the whole library. */
        const val COLLECTION = "Collection"
    }
}
