/*
 * Reads YouTube playlists into snapshot bundles and writes local tag changes back through the API.
 * observeChanges fetches the playlist list, then calls loadPlaylist for each in turn. loadPlaylist
 * reads the items, checks them against the stored snapshot, and builds one tag plus one track per
 * distinct video via toTag and toTrack. loadTagSnapshot reuses the same path for a single
 * playlist. applyOpsForId and applyOpsForTag both end in applyOps, which turns a SyncChange into
 * playlist edits or video ratings. Each entry point resolves the source anew, and the class keeps
 * no state of its own between calls.
 */
package com.velnoro.p3.platform.youtube.snapshot

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.TagSyncValidator
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.youtube.api.YouTubeApi
import com.velnoro.p3.platform.youtube.api.YouTubeDurationParser
import com.velnoro.p3.platform.youtube.api.YouTubePlaylist
import com.velnoro.p3.platform.youtube.api.YouTubeVideo
import com.velnoro.p3.platform.youtube.parsing.VideoDescriptionParser
import com.velnoro.p3.platform.youtube.parsing.VideoTitleParser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Syncs the user's YouTube playlists and Liked Videos ("LL") as [SyncUpdate] bundles, and applies
 * pushed changes back to YouTube.
 *
 * Liked Videos holds only music videos: a video flagged as music, or one already in the stored
 * snapshot. When YouTube stops the Liked Videos read early, the stored items not read are kept.
 */
class YouTubeSyncSource(
    private val api: YouTubeApi,
    private val trackRepository: TrackRepository,
    private val repository: SourceRepository,
    private val snapshotStore: TagSnapshotStore,
) : SyncBackend {
    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.YouTube)

    private val sourceResolver = SourceResolver2(SourceType.YouTube, repository)

    /**
     * Every public entry point calls this first, so a missing YouTube source makes observeChanges,
     * loadTagSnapshot and applyOps throw IllegalStateException before any API call.
     */
    override suspend fun loadSource(): Source =
        sourceResolver.resolveSource() ?: throw IllegalStateException("No YouTube source instance found")

    /** A null filter syncs every playlist; otherwise only the playlist ids it names. */
    override fun observeChanges(filter: Set<String>?): Flow<SyncUpdate> = flow {
        // Called outside the try, so a missing source ends the flow with an exception rather than
        // an Error update.
        val source = loadSource()
        emit(SyncUpdate.Progress(message = "Fetching playlists from YouTube..."))
        val playlists = try {
            // With a filter, playlists are fetched one by one in the filter's order; an empty
            // filter gives an empty list, so the flow emits only the first progress and Success.
            if (filter == null) api.fetchPlaylists() else filter.map { api.fetchPlaylist(it) }
        } catch (e: Exception) {
            // Cancellation is rethrown so that cancelling the collector is not reported as a fetch
            // error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Logger2.instance().warn(TAG) { "Failed to fetch YouTube playlists: ${e.message}" }
            emit(SyncUpdate.Error("Failed to fetch YouTube playlists: ${e.message}"))
            // A failed playlist list ends the flow without any Success update.
            return@flow
        }
        // current counts from zero but the message counts from one: for the second of three
        // playlists, current is 1, total is 3 and the message says 2/3.
        playlists.forEachIndexed { index, playlist ->
            emit(SyncUpdate.Progress(
                message = "Fetching videos for playlist ${index + 1}/${playlists.size}: ${playlist.snippet.title}",
                current = index, total = playlists.size
            ))
            val snapshot = try {
                loadPlaylist(source, playlist)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Logger2.instance().warn(TAG) { "Failed to fetch videos for ${playlist.snippet.title}: ${e.message}" }
                emit(SyncUpdate.Error("Failed to fetch videos for playlist ${playlist.snippet.title}: ${e.message}"))
                // One failing playlist stops the whole sync: bundles already emitted stay emitted,
                // later playlists are skipped and Success is never sent.
                return@flow
            }
            emit(SyncUpdate.Bundle(snapshot))
        }
        // Reached only when every playlist loaded.
        emit(SyncUpdate.Success(emptyList()))
    }

    private suspend fun loadPlaylist(source: Source, playlist: YouTubePlaylist): PlatformSnapshotBundle {
        val isLiked = playlist.id == LIKED_PLAYLIST_ID
        // Items are fetched before the stored snapshot is read; the stored ids decide which liked
        // videos count as music, and the stored snapshot fills in what a truncated read missed.
        val result = api.getPlaylistItems(playlist.id)
        val stored = snapshotStore.fetchSnapshot(source, playlist.id)
        // With no stored snapshot knownIds is empty, so isMusicVideo has no earlier ids to go by.
        val knownIds = stored?.items?.map { it.idAtSource }?.toSet().orEmpty()
        // Ordinary playlists keep every fetched video; only Liked Videos is filtered.
        val videos = if (isLiked) result.videos.filter { isMusicVideo(it, knownIds) } else result.videos
        val fetchedItems = videos.map(::toSnapshotItem).sortedWith(SnapshotItemPositionComparator())
        // Truncation is patched only for Liked Videos; a truncated read of another playlist yields
        // just the items that were read.
        val items = if (isLiked && result.wasTruncated) {
            BrowserAuthFlow.preserveTruncated(fetchedItems, stored)
        } else {
            fetchedItems
        }
        val tag = toTag(source, playlist)
        // Maps each video id to all of its items, so a video listed twice in a playlist gets two
        // PositionEntry values on one track.
        val positions = items.groupBy { it.idAtSource }
        // Tracks come only from the fetched, filtered videos, deduplicated by id in first-seen
        // order. Items carried over from the stored snapshot after truncation stay in the snapshot
        // but get no track here.
        val tracks = videos.distinctBy { it.id }.mapTo(LinkedHashSet()) { video ->
            val entries = positions[video.id].orEmpty().map { item ->
                PositionEntry(trackIdAtSource = item.idAtSource, position = item.position, addedAt = item.addedAt, playlistItemIdAtSource = item.playlistItemIdAtSource)
            }
            // Every track carries the same single tag and one PlaylistPosition for this playlist;
            // a video with no matching item gets an empty entry list.
            toTrack(source, video, listOf(tag), listOf(PlaylistPosition(source, playlist.id, entries)))
        }
        val snapshot = TagSnapshot(
            source = source, tagIdAtSource = playlist.id,
            items = items,
            playlist.snippet.title,
            platformVersionId = null
        )
        return PlatformSnapshotBundle(snapshot, tag, tracks)
    }

    override suspend fun loadTagSnapshot(tagIdAtSource: String): TagSnapshot? {
        val source = loadSource()
        return try {
            // Runs the full load and keeps only the snapshot, dropping the tag and tracks; any
            // failure other than cancellation gives null.
            loadPlaylist(source, api.fetchPlaylist(tagIdAtSource)).snapshot
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Logger2.instance().warn(TAG) { "Failed to fetch YouTube snapshot $tagIdAtSource: ${e.message}" }
            null
        }
    }

    /**
     * The snapshot argument is ignored here and in applyOpsForTag; the work follows from the
     * SyncChange alone.
     */
    override suspend fun applyOpsForId(
        idAtSource: String,
        change: SyncChange,
        snapshot: TagSnapshot?
    ): String? = applyOps(idAtSource, change)

    override suspend fun applyOpsForTag(
        tag: Tag,
        change: SyncChange,
        snapshot: TagSnapshot?
    ): String? {
        // Validation comes first, so an exception from it stops the change before any API call.
        TagSyncValidator.validateTagOperation(tag, change)
        return applyOps(tag.id, change)
    }

    /**
     * Delete2 deletes the playlist (never Liked Videos); Rename renames it; Create makes a private
     * playlist named after the local tag and returns its id; adds and removes go to the playlist,
     * or for Liked Videos become a like or a cleared rating.
     */
    private suspend fun applyOps(tagIdAtSource: String, change: SyncChange): String? {
        // Loaded for every change; only Create uses it, to find the local tag.
        val source = loadSource()
        when (change) {
            is SyncChange.Delete -> {
                // Delete and Rename return at once, so no adds or removes run for them; for Liked
                // Videos they do nothing.
                if (tagIdAtSource != LIKED_PLAYLIST_ID) api.deletePlaylist(tagIdAtSource)
                return null
            }
            is SyncChange.Rename -> {
                if (tagIdAtSource != LIKED_PLAYLIST_ID) {
                    api.updatePlaylist(tagIdAtSource, change.newName, null, null)
                }
                return null
            }
            else -> Unit
        }
        // Create may carry adds, which go into the new playlist; removes come only from a
        // Modification.
        val adds = when (change) {
            is SyncChange.Modification -> change.adds
            is SyncChange.Create -> change.adds
            else -> emptyList()
        }
        val removes = (change as? SyncChange.Modification)?.removes ?: emptyList()
        var playlistId = tagIdAtSource
        if (change is SyncChange.Create) {
            // If the local tag is missing or YouTube returns no playlist, nothing is added and
            // null is returned, just as for changes that create no id.
            val createTag = trackRepository.getTag(tagIdAtSource, source) ?: return null
            playlistId = api.createPlaylist(createTag.name, "", "private")?.id ?: return null
        }
        // Duplicate video ids are sent once: adds for A, A and B give A and B.
        val idsToAdd = adds.map { it.idAtSource }.distinct()
        // Checked after Create has replaced playlistId with the new playlist's id.
        if (playlistId == LIKED_PLAYLIST_ID) {
            // Liked Videos takes one rating call per video; each key of RemoveItemSourceGrouping's
            // eachCount map is rated "none" once.
            idsToAdd.forEach { api.rateVideo(it, "like") }
            RemoveItemSourceGrouping(removes).eachCount().keys.forEach { api.rateVideo(it, "none") }
        } else {
            // Playlist removal goes by playlist item id, so removes without one are skipped;
            // removes run before adds.
            removes.mapNotNull { it.playlistItemIdAtSource }.distinct().forEach { api.removePlaylistItem(playlistId, it) }
            // All adds go in a single addVideos call.
            if (idsToAdd.isNotEmpty()) api.addVideos(playlistId, idsToAdd)
        }
        // Only Create returns an id, the new playlist's, for the caller to record.
        return if (change is SyncChange.Create) playlistId else null
    }

    private fun toTag(source: Source, playlist: YouTubePlaylist): Tag {
        // Liked Videos becomes a plain Tag with the liked-music list kind; every other playlist
        // becomes a Playlist.
        val isLiked = playlist.id == LIKED_PLAYLIST_ID
        return Tag(
            source = TagSource.Active(source = source, id = playlist.id),
            name = playlist.snippet.title,
            type = if (isLiked) TagType.Tag else TagType.Playlist,
            null,
            platformListKind = if (isLiked) PlatformListKinds.youtubeLikedMusic else PlatformListKinds.youtubePlaylist
        )
    }

    /**
     * Artist and title come from the description credits, then from an "Artist - Title" VEVO
     * title; otherwise the video title and channel are used as they are.
     */
    private fun toTrack(
        source: Source,
        video: YouTubeVideo,
        tags: List<Tag>,
        playlistPositions: List<PlaylistPosition>
    ): SourcedTrack {
        val parsed = VideoDescriptionParser.parseSnippet(video.id, video.snippet)
            ?: VideoTitleParser.parseSnippet(video.id, video.snippet)
        // The same best thumbnail serves as the track cover and, when an album title was parsed,
        // as the album cover.
        val artwork = video.snippet.thumbnails?.bestUrl?.let { ImageItem.UrlItem(url = it) }
        // Artist names are split on commas and trimmed, so "A, B," gives A and B; the snippet's
        // default empty channel title gives no artists at all.
        val artistName = parsed?.artist ?: video.snippet.channelTitle
        return SourcedTrack(
            rootSource = TrackSource(source = source, idAtSource = video.id),
            trackInfo = TrackInfo(
                title = parsed?.trackName ?: video.snippet.title,
                artists = artistName.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map(::Artist),
                bpm = null,
                key = null,
                genres = emptyList(),
                releaseDate = null,
                recordLabel = null,
                duration = video.contentDetails?.duration?.let(YouTubeDurationParser::parseDuration),
                starRating = null,
                comments = null
            ),
            tagsAtSource = tags,
            playlistPositions = playlistPositions,
            importVisibilityUpdates = emptyList(),
            albumSource = null,
            albumInfo = parsed?.albumTitle?.let { AlbumInfo(name = it, albumCover = artwork) },
            trackCover = artwork
        )
    }

    private companion object {
        const val TAG = "YouTubeSyncSource"
        /**
         * Liked Videos is recognised by this id everywhere: loading, tagging, deleting, renaming
         * and rating.
         */
        const val LIKED_PLAYLIST_ID = "LL"
    }
}
