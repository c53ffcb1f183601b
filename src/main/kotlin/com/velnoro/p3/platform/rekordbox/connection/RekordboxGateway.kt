/*
 * Wraps a RekordboxDataProvider so that library reads and edits run only after a successful
 * connect. A single connected flag gates the forwarding methods through requireConnected. The flag
 * is set from the provider's connect result and cleared by disconnect. The database path comes
 * from PreferencesRepository at connect time, not from callers. Callers must call connect and get
 * true before any load or write; otherwise those methods throw IllegalStateException.
 * getLibrarySummary is the only data call that skips the check.
 */
package com.velnoro.p3.platform.rekordbox.connection

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.platform.rekordbox.RekordboxColor
import com.velnoro.platform.rekordbox.RekordboxContentInsert
import com.velnoro.platform.rekordbox.RekordboxFolder
import com.velnoro.platform.rekordbox.RekordboxPlaylistAssociation
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrack

class RekordboxGateway(
    private val provider: RekordboxDataProvider,
    private val preferences: PreferencesRepository,
) {
    /**
     * Only connect and disconnect write this flag, and requireConnected is its only other reader.
     */
    private var connected: Boolean = false

    /**
     * Connect using the configured Rekordbox dataProvider path from preferences.
     * Returns true if the path appears readable, false otherwise.
     */
    suspend fun connect(): Boolean {
        // Once connected, this returns early and does not reread preferences. A changed path
        // therefore takes effect only after disconnect.
        if (connected) return true

        val path = preferences.rekordboxDbPath()
        // A missing or blank path throws rather than returning false, so callers must handle both
        // an exception and a false result.
        if (path.isNullOrBlank()) {
            throw IllegalStateException("Rekordbox dataProvider path not configured")
        }

        // The flag mirrors the provider's answer. After false, the gateway stays disconnected and
        // every guarded call throws. A later connect will retry the provider.
        connected = provider.connect(path)
        return connected
    }

    /**
     * Takes its path from the caller and skips requireConnected. It works before connect and may
     * read a library other than the configured one.
     */
    suspend fun getLibrarySummary(path: String): RekordboxLibrarySummary? {
        return provider.summarize(path)
    }

    /**
     * Each method from here through loadColors checks the flag and then forwards its arguments and
     * result unchanged. Empty lists, null returns and false results therefore come straight from
     * the provider.
     */
    suspend fun loadTracks(limit: Int): List<RekordboxTrack> {
        requireConnected()
        return provider.loadTracks(limit)
    }

    suspend fun loadTracksByIds(trackIds: Set<String>): List<RekordboxTrack> {
        requireConnected()
        return provider.loadTracksByIds(trackIds)
    }

    suspend fun loadTags(): List<RekordboxTag> {
        requireConnected()
        return provider.loadTags()
    }

    suspend fun loadPlaylists(): List<RekordboxFolder> {
        requireConnected()
        return provider.loadPlaylists()
    }

    suspend fun loadFolders(): List<RekordboxFolder> {
        requireConnected()
        return provider.loadFolders()
    }

    suspend fun loadMyTags(): List<RekordboxTag> {
        requireConnected()
        return provider.loadMyTags()
    }

    suspend fun loadPlaylistTrackIds(playlistId: String): List<String> {
        requireConnected()
        return provider.loadPlaylistTrackIds(playlistId)
    }

    suspend fun loadTagTrackIds(tagId: String): List<String> {
        requireConnected()
        return provider.loadTagTrackIds(tagId)
    }

    suspend fun loadLibraryTrackIds(): Set<String> {
        requireConnected()
        return provider.loadLibraryTrackIds()
    }

    /**
     * A null trackIds is forwarded as is, not rejected. loadSubItemsByTrack does the same.
     */
    suspend fun loadTagsByTrack(trackIds: Set<String>?): Map<String, List<RekordboxTag>> {
        requireConnected()
        return provider.loadTagsByTrack(trackIds)
    }

    suspend fun loadSubItemsByTrack(trackIds: Set<String>?): Map<String, List<RekordboxPlaylistAssociation>> {
        requireConnected()
        return provider.loadSubItemsByTrack(trackIds)
    }

    suspend fun addToTag(
        trackId: String,
        tagId: String,
    ): Boolean {
        requireConnected()
        return provider.addToTag(trackId, tagId)
    }

    suspend fun removeFromTag(
        trackId: String,
        tagId: String,
    ): Boolean {
        requireConnected()
        return provider.removeFromTag(trackId, tagId)
    }

    suspend fun addToPlaylist(
        trackId: String,
        playlistId: String,
    ): Boolean {
        requireConnected()
        return provider.addToPlaylist(trackId, playlistId)
    }

    suspend fun removeFromPlaylist(
        trackId: String,
        playlistId: String,
        position: Int?,
    ): Boolean {
        requireConnected()
        return provider.removeFromPlaylist(trackId, playlistId, position)
    }

    suspend fun createTag(name: String): String? {
        requireConnected()
        return provider.createTag(name)
    }

    suspend fun createPlaylist(name: String): String? {
        requireConnected()
        return provider.createPlaylist(name)
    }

    suspend fun deleteTag(tagId: String): Boolean {
        requireConnected()
        return provider.deleteTag(tagId)
    }

    suspend fun deletePlaylist(playlistId: String): Boolean {
        requireConnected()
        return provider.deletePlaylist(playlistId)
    }

    suspend fun renamePlaylist(
        playlistId: String,
        name: String,
    ): Boolean {
        requireConnected()
        return provider.renamePlaylist(playlistId, name)
    }

    suspend fun renameTag(
        tagId: String,
        name: String,
    ): Boolean {
        requireConnected()
        return provider.renameTag(tagId, name)
    }

    suspend fun reorderPlaylist(
        playlistId: String,
        trackIds: List<String>,
    ): Boolean {
        requireConnected()
        return provider.reorderPlaylist(playlistId, trackIds)
    }

    suspend fun writeTrack(item: RekordboxContentInsert): String? {
        requireConnected()
        return provider.writeTrack(item)
    }

    suspend fun loadColors(): List<RekordboxColor> {
        requireConnected()
        return provider.loadColors()
    }

    /**
     * Does nothing when not connected. The provider's Boolean result is ignored. If
     * provider.disconnect throws, the flag stays set. Otherwise it is cleared, so the next connect
     * reaches the provider again.
     */
    suspend fun disconnect() {
        if (!connected) return
        provider.disconnect()
        connected = false
    }

    /**
     * Checks only the local flag. It never asks the provider whether the library is still open.
     */
    private fun requireConnected() {
        if (!connected) {
            throw IllegalStateException("Not connected to Rekordbox dataProvider")
        }
    }
}
