package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.CollectionDirtyDao
import com.velnoro.p3.data.room.daos.MarkedListRow

/**
 * Resolves which dirty record ids can be cleared while some sources are busy.
 *
 * For list-member tables (tags, source_track_tags, source_track_playlist_positions, snapshots):
 * looks up each dirty row's parent list, checks whether that list is busy (caching per
 * (sourceId, tagIdAtSource)), and keeps only rows whose list is not busy.
 *
 * For link tables (tracks, images, track_artists, etc.) the DAO filters the ids directly
 * against the busy sources.
 *
 * Tables without cross-source state (artists, genres, capture_posts, capture_extraction_states,
 * track_split_pairs, saved_filters) pass all ids through. Unknown tables yield no ids.
 */
class DirtyListResolver(
    private val dao: CollectionDirtyDao,
    busySources: Set<Long>
) {
    private val busySources: List<Long> = busySources.toList()
    /**
     * Cached answers stay valid only because busySources is fixed at construction; a changed busy
     * set needs a new resolver.
     */
    private val cleanSourcesCache: MutableMap<ListKey, Boolean> = mutableMapOf()
    private data class ListKey(val sourceId: Long, val tagIdAtSource: String)

    /**
     * Returns dirty IDs for the given table that should be cleared from dirty_at.
     */
    suspend fun collectClearableIds(table: String, ids: List<Long>): Set<Long> {
        // Empty input returns before any DAO query runs.
        if (ids.isEmpty()) return emptySet()
        // An unknown table clears nothing, so its rows stay dirty rather than being cleared by
        // mistake.
        val clearable: List<Long> = when (table) {
            "tracks" -> dao.tracksClearOf(ids, busySources)
            "track_artists" -> dao.trackArtistsClearOf(ids, busySources)
            "track_albums" -> dao.trackAlbumsClearOf(ids, busySources)
            "track_genres" -> dao.trackGenresClearOf(ids, busySources)
            "images" -> dao.imagesClearOf(ids, busySources)
            "library_folders" -> dao.libraryFoldersClearOf(ids, busySources)
            "visibility_overrides" -> dao.visibilityOverridesClearOf(ids, busySources)
            "album_sources" -> dao.albumSourcesClearOf(ids, busySources)
            "source_instances" -> dao.sourceInstancesClearOf(ids, busySources)
            "source_tracks" -> dao.sourceTracksClearOf(ids, busySources)
            "link_groups" -> dao.linkGroupsClearOf(ids, busySources)
            "albums" -> dao.albumsClearOf(ids, busySources)
            "tags" -> filterOutBusyRowIds(dao.markedTagLists(ids))
            "source_track_tags" -> filterOutBusyRowIds(dao.markedMembershipLists(ids))
            "source_track_playlist_positions" -> filterOutBusyRowIds(dao.markedPositionLists(ids))
            "snapshots" -> filterOutBusyRowIds(dao.markedSnapshotLists(ids))
            // No cross-source state: pass through all.
            "artists",
            "genres",
            "capture_posts",
            "capture_extraction_states",
            "track_split_pairs",
            "saved_filters" -> ids
            else -> emptyList()
        }
        // Duplicate ids, from the input or from several marked rows, collapse here.
        return clearable.toSet()
    }

    /** For list-member tables: check each row's parent list for busy state, keep rows of lists that are not busy. */
    private suspend fun filterOutBusyRowIds(rows: List<MarkedListRow>): List<Long> {
        val clean = mutableListOf<MarkedListRow>()
        for (row in rows) {
            val key = ListKey(row.sourceId, row.tagIdAtSource)
            // The cached value is true when the list is busy, so each list is queried at most once
            // per resolver, even across tables.
            val hasPending = cleanSourcesCache.getOrPut(key) {
                dao.isListBusy(row.tagSource, row.sourceId, row.tagIdAtSource, busySources)
            }
            // Rows of busy lists are dropped and stay dirty for a later pass.
            if (!hasPending) clean.add(row)
        }
        return clean.map { it.rowId }
    }
}
