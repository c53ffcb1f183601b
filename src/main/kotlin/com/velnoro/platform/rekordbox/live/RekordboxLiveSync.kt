/*
 * Detects edits to a Rekordbox SQLite library by reading it read-only and comparing fingerprints
 * of its playlists, MyTags, folders and track membership. fetchDelta first compares a cheap file
 * stamp of the database and its WAL file, then loads a full snapshot and diffs it against the
 * cached one. applyChanges refreshes only the given list ids in the cache, and findRemovedIds
 * reloads everything and reports vanished lists. All three share cachedSnapshot and lastDbKey, so
 * fetchDelta should run first to set a baseline; until then applyChanges does nothing.
 */
package com.velnoro.platform.rekordbox.live

import com.velnoro.p3.database.RekordboxRows
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tracks changes to the Rekordbox library database between checks. All SQLite access runs on
 * [ioDispatcher].
 */
class RekordboxLiveSync(
    private val isOwnWrite: (Long) -> Boolean,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * Last loaded fingerprint; null means no baseline yet.
     */
    private var cachedSnapshot: RekordboxLibraryFingerprint? = null
    /**
     * File stamp from dbKeyFor taken when the cache was last fully loaded.
     */
    private var lastDbKey: String? = null

    /**
     * After this the next fetchDelta returns a baseline result instead of a diff.
     */
    fun clearCache() {
        cachedSnapshot = null
        lastDbKey = null
    }

    /**
     * Answers only from the cache, so it gives null before the first load and for folders or
     * hidden lists, which never enter listMeta.
     */
    fun getListMeta(id: String): RekordboxWatchedList? = cachedSnapshot?.listMeta?.get(id)

    /**
     * Returns null when the stamp is unchanged and a cache exists, or when the diff is empty; the
     * first call returns a baseline with every visible list id as created.
     */
    suspend fun fetchDelta(path: String): RekordboxLibraryChanges? = withContext(ioDispatcher) {
        val currentKey = dbKeyFor(path)
        // Only size and modified time of the database and its -wal file are compared, so a write
        // that leaves both unchanged is not seen here.
        if (cachedSnapshot != null && currentKey == lastDbKey) return@withContext null

        val connection = DriverManager.getConnection(RekordboxRows.jdbcUrl(path, readonly = true))
        connection.use { conn ->
            val newSnapshot = loadSnapshot(conn)
            val oldSnapshot = cachedSnapshot
            cachedSnapshot = newSnapshot
            lastDbKey = currentKey
            
            if (oldSnapshot == null) {
                RekordboxLibraryChanges(
                    changedListIds = emptySet(),
                    needsFullSync = false,
                    createdListIds = newSnapshot.lists.keys,
                    baseline = true
                )
            } else {
                // The connection is still needed so the diff can look up tracks edited after the
                // old snapshot's highest usn.
                val changes = diffSnapshots(conn, oldSnapshot, newSnapshot)
                if (changes.hasNoChanges()) null else changes
            }
        }
    }

    /**
     * Ids that no longer exist in the database are dropped from the cache by overlay rather than
     * kept stale.
     */
    suspend fun applyChanges(path: String, changedIds: Collection<String>) = withContext(ioDispatcher) {
        val oldSnapshot = cachedSnapshot ?: return@withContext
        if (changedIds.isEmpty()) return@withContext
        
        val connection = DriverManager.getConnection(RekordboxRows.jdbcUrl(path, readonly = true))
        connection.use { conn ->
            val partial = loadTables(conn, changedIds)
            cachedSnapshot = oldSnapshot.copy(
                lists = overlay(oldSnapshot.lists, partial.lists, changedIds),
                members = overlay(oldSnapshot.members, partial.members, changedIds),
                listMeta = overlay(oldSnapshot.listMeta, partial.listMeta, changedIds)
            )
        }
        // The key stored by fetchDelta is kept, so edits made since then are still picked up by the
        // next fetchDelta; lists just reloaded already match the database and are not re-reported.
    }

    /**
     * Replaces both the cache and the stamp, so a following fetchDelta on unchanged files returns
     * null.
     */
    suspend fun findRemovedIds(path: String): Set<String> = withContext(ioDispatcher) {
        val oldListIds = cachedSnapshot?.lists?.keys ?: emptySet()
        val connection = DriverManager.getConnection(RekordboxRows.jdbcUrl(path, readonly = true))
        val newSnapshot = connection.use { conn -> loadSnapshot(conn) }
        cachedSnapshot = newSnapshot
        lastDbKey = dbKeyFor(path)
        // Returns the ids present in the previous cache but absent now; with no cache, an empty
        // set.
        oldListIds - newSnapshot.lists.keys
    }

    private fun diffSnapshots(
        connection: Connection,
        old: RekordboxLibraryFingerprint,
        new: RekordboxLibraryFingerprint,
    ): RekordboxLibraryChanges {
        val addedLists = new.lists.keys - old.lists.keys
        val removedLists = old.lists.keys - new.lists.keys

        // Folder values hold name, parent and Seq, so any rename, move, reorder, addition or
        // removal of a folder counts.
        val structureChanged = old.folders != new.folders
        val addedFolderIds = new.folders.keys - old.folders.keys
        // Folder keys carry a table prefix, e.g. "djmdPlaylist:12" becomes "12", matching the bare
        // parentId stored in listMeta.
        val addedFolderNativeIds = addedFolderIds.map { it.substringAfter(':') }.toSet()
        // New lists placed inside a folder that is itself new; blank and "root" parents never
        // qualify.
        val newChildrenOfAddedFolders = addedLists.filter {
            val parent = new.listMeta[it]?.parentId
            !parent.isNullOrBlank() && parent != "root" && parent in addedFolderNativeIds
        }.toSet()

        val changedPlaylistIds = mutableSetOf<String>()
        // The lists map holds each list's parentId, so a differing value here means the list moved
        // to another parent.
        for ((id, version) in new.lists) {
            if (old.lists[id]?.let { it != version } == true) {
                changedPlaylistIds.add(id)
            }
        }
        // Member values are "count|maxUsn|hash" strings; a list that became empty has no new entry
        // and differs too, while deleted lists are skipped by the new.lists check.
        for (id in old.members.keys + new.members.keys) {
            if (id in addedLists) continue
            if (old.members[id] != new.members[id] && id in new.lists) {
                changedPlaylistIds.add(id)
            }
        }

        val renamedPlaylistIds = mutableSetOf<String>()
        // Only lists present in both snapshots can count as renamed.
        for (id in new.listMeta.keys) {
            val oldMeta = old.listMeta[id] ?: continue
            val newMeta = new.listMeta.getValue(id)
            if (oldMeta.name != newMeta.name) {
                renamedPlaylistIds.add(id)
            }
        }

        // A lower count of non-deleted tracks means tracks were removed, which forces a full sync.
        val contentCountDropped = new.contentCount < old.contentCount
        var contentChanged = contentCountDropped
        
        // Tracks edited since the last snapshot mark the lists holding them as changed;
        // an edited track that sits in no list counts as a content change
        if (new.contentMaxUsn > old.contentMaxUsn) {
            val maxUsn = old.contentMaxUsn
            // Ids of tracks whose usn exceeds the old maximum, excluding usns isOwnWrite claims.
            val changedContentIds = loadContentIdsSince(connection, maxUsn)
            if (changedContentIds.isNotEmpty()) {
                val contentLinks = loadContentLinks(connection, changedContentIds)
                // Values mix playlist ids and MyTag ids, since loadContentLinks reads both link
                // tables.
                val affectedPlaylistIds = contentLinks.values.flatten().filterNot { it in addedLists }
                changedPlaylistIds.addAll(affectedPlaylistIds)
                if (changedContentIds.any { contentLinks[it].isNullOrEmpty() }) {
                    contentChanged = true
                }
            }
        }

        // A renamed list already marked changed is reported only once, as changed.
        val listMetaChanges = renamedPlaylistIds - changedPlaylistIds

        return RekordboxLibraryChanges(
            changedListIds = changedPlaylistIds,
            needsFullSync = structureChanged || contentChanged,
            createdListIds = addedLists,
            foldersChanged = structureChanged,
            blockedByNewFolder = newChildrenOfAddedFolders,
            renamedListIds = listMetaChanges,
            deletedListIds = removedLists
        )
    }

    /**
     * A row is skipped when isOwnWrite returns true for its usn, so those edits never mark lists
     * or content as changed.
     */
    private fun loadContentIdsSince(connection: Connection, maxUsn: Long): Set<String> {
        val ids = mutableSetOf<String>()
        connection.prepareStatement("SELECT ID, rb_local_usn FROM djmdContent WHERE rb_local_usn > ?").use { statement ->
            statement.setLong(1, maxUsn)
            statement.executeQuery().use { rs ->
                while (rs.next()) {
                    val usn = rs.getLong(2)
                    if (!isOwnWrite(usn)) {
                        ids.add(rs.getString(1))
                    }
                }
            }
        }
        return ids
    }

    private fun loadContentLinks(connection: Connection, contentIds: Set<String>): Map<String, List<String>> {
        val links = mutableMapOf<String, MutableList<String>>()
        // Each statement binds at most 500 ids.
        contentIds.chunked(500).forEach { batch ->
            val placeholders = batch.joinToString(",") { contentPlaceholder(it) }
            for ((table, contentCol) in listOf("djmdSongPlaylist" to "PlaylistID", "djmdSongMyTag" to "MyTagID")) {
                val sql = "SELECT ContentID, $contentCol FROM $table WHERE ContentID IN ($placeholders) AND rb_local_deleted = 0"
                connection.prepareStatement(sql).use { st ->
                    batch.forEachIndexed { i, id -> st.setString(i + 1, id) }
                    st.executeQuery().use { rs ->
                        while (rs.next()) {
                            val contentId = rs.getString(1)
                            val playlistId = rs.getString(2)
                            // A track linked to several containers collects each container id in
                            // its list.
                            links.getOrPut(contentId) { mutableListOf() }.add(playlistId)
                        }
                    }
                }
            }
        }
        return links
    }

    /**
     * COALESCE makes an empty or fully deleted content table yield a maximum usn of 0.
     */
    private fun loadSnapshot(connection: Connection): RekordboxLibraryFingerprint {
        val tables = loadTables(connection, null)
        val contentCount: Int
        val contentMaxUsn: Long
        connection.prepareStatement(
            "SELECT COUNT(*), COALESCE(MAX(rb_local_usn), 0) FROM djmdContent WHERE rb_local_deleted = 0",
        ).use { st ->
            st.executeQuery().use { rs ->
                rs.next()
                contentCount = rs.getInt(1)
                contentMaxUsn = rs.getLong(2)
            }
        }
        return RekordboxLibraryFingerprint(
            lists = tables.lists, folders = tables.folders, members = tables.members,
            listMeta = tables.listMeta, contentCount = contentCount, contentMaxUsn = contentMaxUsn,
        )
    }

    /**
     * A null targetIds loads every row; a collection restricts each query to those ids.
     */
    private fun loadTables(connection: Connection, targetIds: Collection<String>?): PlaylistTables {
        val lists = mutableMapOf<String, String>()
        val folders = mutableMapOf<String, String>()
        val listMeta = mutableMapOf<String, RekordboxWatchedList>()
        
        for (table in listOf("djmdPlaylist", "djmdMyTag")) {
            val isTagTree = table == "djmdMyTag"
            queryRows(connection, "SELECT ID, Name, ParentID, Seq, Attribute FROM $table WHERE rb_local_deleted = 0", "ID", "", targetIds) { rs ->
                readPlaylistRow(lists, folders, listMeta, table, isTagTree, rs)
            }
        }
        
        val members = mutableMapOf<String, String>()
        for ((table, containerCol) in listOf("djmdSongPlaylist" to "PlaylistID", "djmdSongMyTag" to "MyTagID")) {
            // One summary row per container: track count, highest usn, and ContentID:TrackNo pairs
            // ordered by TrackNo then ContentID, so reordering tracks changes the string.
            queryRows(
                connection,
                "SELECT $containerCol, COUNT(*), MAX(rb_local_usn), " +
                    "GROUP_CONCAT(ContentID || ':' || COALESCE(TrackNo, 0), ',' ORDER BY TrackNo, ContentID) " +
                    "FROM $table WHERE rb_local_deleted = 0",
                containerCol, " GROUP BY $containerCol", targetIds
            ) { rs ->
                readContentSummaryRow(members, rs)
            }
        }
        return PlaylistTables(lists, folders, members, listMeta)
    }

    private fun queryRows(
        connection: Connection, baseSql: String, idColumn: String, suffix: String,
        targetIds: Collection<String>?, onRow: (ResultSet) -> Unit
    ) {
        // With no filter a single null batch runs the base query once.
        val batches = if (targetIds != null) targetIds.chunked(500) else listOf(null)
        for (batch in batches) {
            val where = if (batch != null) {
                " AND $idColumn IN (${batch.joinToString(",") { idPlaceholder(it) }})"
            } else ""
            // The IN filter goes before the suffix so GROUP BY follows the WHERE clause.
            connection.prepareStatement(baseSql + where + suffix).use { statement ->
                batch?.forEachIndexed { i, v -> statement.setString(i + 1, v) }
                statement.executeQuery().use { rs ->
                    while (rs.next()) onRow(rs)
                }
            }
        }
    }

    /**
     * Folder keys take a table prefix so equal ids from djmdPlaylist and djmdMyTag do not collide.
     */
    private fun readPlaylistRow(lists: MutableMap<String, String>, folders: MutableMap<String, String>, listMeta: MutableMap<String, RekordboxWatchedList>, table: String, isTagTree: Boolean, rs: ResultSet) {
        val id = rs.getString(1)
        val name = rs.getString(2) ?: ""
        val parentId = rs.getString(3) ?: ""
        // Attribute 0 is a list, 1 is a folder
        when (rs.getInt(5)) {
            // Hidden nodes are left out of both lists and listMeta, so they are never reported.
            0 -> if (isVisibleNode(isTagTree, name, parentId)) {
                lists[id] = parentId
                listMeta[id] = RekordboxWatchedList(name = name, myTag = isTagTree, parentId = parentId)
            }
            // Seq is part of the value, so moving a folder among its siblings changes the folder
            // map.
            1 -> folders["$table:$id"] = "$name|$parentId|${rs.getInt(4)}"
        }
    }

    private fun readContentSummaryRow(members: MutableMap<String, String>, rs: ResultSet) {
        // Only the hash of the concatenated pairs is kept, which keeps the stored string short.
        members[rs.getString(1)] = "${rs.getInt(2)}|${rs.getLong(3)}|${rs.getString(4).hashCode()}"
    }

    /**
     * Ids targeted but missing from partial are removed; e.g. old {a, b}, partial {a'}, targets
     * {a, b} gives {a'}.
     */
    private fun <V> overlay(old: Map<String, V>, partial: Map<String, V>, targetIds: Collection<String>): Map<String, V> {
        val merged = old.toMutableMap()
        for (id in targetIds) {
            val fresh = partial[id]
            if (fresh != null) merged[id] = fresh else merged.remove(id)
        }
        return merged
    }

    private fun isVisibleNode(isTagTree: Boolean, name: String, parentId: String): Boolean {
        // MyTag nodes directly under "root" are hidden; in the playlist tree, names
        // RekordboxPathUtils treats as cue playlists are hidden.
        return if (isTagTree) parentId != "root" else !RekordboxPathUtils.isCuePlaylist(name)
    }

    /**
     * Example result "4096@1000/-" when the -wal file is absent.
     */
    private fun dbKeyFor(path: String): String {
        val p1 = Paths.get(path)
        val p2 = p1.resolveSibling("${p1.fileName}-wal")
        return "${fileStamp(p1)}/${fileStamp(p2)}"
    }

    private class PlaylistTables(
        val lists: Map<String, String>,
        val folders: Map<String, String>,
        val members: Map<String, String>,
        val listMeta: Map<String, RekordboxWatchedList>,
    )

    companion object {
        /**
         * Any failure reading the file, such as a missing file, gives "-".
         */
        private fun fileStamp(file: Path): String = runCatching {
            "${Files.size(file)}@${Files.getLastModifiedTime(file).toMillis()}"
        }.getOrDefault("-")
        private fun contentPlaceholder(id: String): String = "?"
        private fun idPlaceholder(id: String): String = "?"
    }
}
