/*
 * Declares the suspend operations that a Rekordbox backend must supply. These cover opening a
 * library by path and reading tracks, colors, playlists, folders, tags and their track ids. They
 * also cover changing tag and playlist membership, names and order, and inserting tracks.
 * RekordboxGateway forwards each of its calls here after its own connection check.
 */
package com.velnoro.p3.platform.rekordbox.connection

import com.velnoro.platform.rekordbox.RekordboxColor
import com.velnoro.platform.rekordbox.RekordboxContentInsert
import com.velnoro.platform.rekordbox.RekordboxFolder
import com.velnoro.platform.rekordbox.RekordboxPlaylistAssociation
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrack

/**
 * The gateway checks for a connection before every call except connect, summarize and
 * disconnect.
 */
interface RekordboxDataProvider {
    suspend fun connect(path: String): Boolean

    suspend fun loadTracks(limit: Int): List<RekordboxTrack>
    suspend fun loadTracksByIds(trackIds: Set<String>): List<RekordboxTrack>
    suspend fun loadColors(): List<RekordboxColor>
    suspend fun loadPlaylists(): List<RekordboxFolder>
    suspend fun loadFolders(): List<RekordboxFolder>

    suspend fun loadTags(): List<RekordboxTag>
    suspend fun loadPlaylistTrackIds(playlistId: String): List<String>
    suspend fun loadMyTags(): List<RekordboxTag>
    suspend fun loadTagTrackIds(tagId: String): List<String>
    suspend fun loadLibraryTrackIds(): Set<String>
    /**
     * The track id filter is nullable, and the gateway passes null through unchanged, so every
     * implementation must accept a null argument. Results are keyed by track id string.
     */
    suspend fun loadTagsByTrack(trackIds: Set<String>?): Map<String, List<RekordboxTag>>
    suspend fun loadSubItemsByTrack(trackIds: Set<String>?): Map<String, List<RekordboxPlaylistAssociation>>

    suspend fun addToTag(
        trackId: String,
        tagId: String,
    ): Boolean

    suspend fun removeFromTag(
        trackId: String,
        tagId: String,
    ): Boolean

    suspend fun addToPlaylist(
        trackId: String,
        playlistId: String,
    ): Boolean

    /**
     * The gateway passes the nullable position through unchanged, so implementations must handle a
     * call with no position.
     */
    suspend fun removeFromPlaylist(
        trackId: String,
        playlistId: String,
        position: Int?,
    ): Boolean

    /**
     * The result is a nullable String, which the gateway returns to its caller as is. writeTrack
     * follows the same pattern.
     */
    suspend fun createTag(name: String): String?

    suspend fun createPlaylist(name: String): String?

    suspend fun deleteTag(tagId: String): Boolean

    suspend fun deletePlaylist(playlistId: String): Boolean

    suspend fun renamePlaylist(
        playlistId: String,
        name: String,
    ): Boolean

    suspend fun renameTag(
        tagId: String,
        name: String,
    ): Boolean

    suspend fun reorderPlaylist(
        playlistId: String,
        trackIds: List<String>,
    ): Boolean

    suspend fun writeTrack(item: RekordboxContentInsert): String?

    suspend fun disconnect(): Boolean

    /**
     * This is the only member with a default body. An implementation that does not override it
     * reports no summary, and getLibrarySummary then yields null.
     */
    suspend fun summarize(path: String): RekordboxLibrarySummary? = null
}
