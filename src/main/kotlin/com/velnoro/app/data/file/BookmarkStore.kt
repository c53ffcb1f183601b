package com.velnoro.app.data.file

import com.velnoro.p3.logging.Logger2
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.prefs.Preferences

/**
 * Folder bookmark store: remembers folder access between app runs.
 *
 * Each bookmark is kept in [prefs] as "folder\nbase64 bytes" under the SHA-256 hex of its folder path.
 * Re-activating a stored bookmark grants access to paths underneath its folder.
 *
 * When [enabled] is false every call is a no-op, so call sites can call [saveAll]/[restoreAll]
 * unconditionally without platform checks of their own.
 */
class BookmarkStore(
    private val bookmarks: MacBookmarkBridge,
    private val prefs: Preferences,
    private val enabled: Boolean,
) {
    /**
     * Guards grantedFolders and the read-modify-write of prefs. Every public entry takes it, so
     * restoreGrant and storeBookmark always run under it.
     */
    private val lock = Any()

    /**
     * Folders whose grant was saved or activated in this process; one listed here that is still
     * reachable is not re-activated.
     */
    private val grantedFolders = mutableSetOf<String>()

    /** Store [folders] bookmarks for future sessions. Failures are logged and skipped. */
    fun saveAll(folders: List<String>) {
        if (!enabled) return
        synchronized(lock) {
            for (folder in folders) {
                val bookmark = runCatching { bookmarks.createBookmark(folder) }
                    .onFailure { Logger2.logger().errorWithThrowable(Tag, "Bookmark for $folder failed", it) }
                    .getOrNull()
                if (bookmark == null) {
                    Logger2.logger().warn(Tag) { "No bookmark for $folder; access lasts until Tangle quits" }
                    continue
                }
                storeBookmark(folder, bookmark)
                grantedFolders += folder
            }
            // A failed flush is dropped, and the puts above may then not be persisted.
            runCatching { prefs.flush() }
        }
    }

    /** Re-activate every stored bookmark, granting access to paths under those folders. */
    fun restoreAll() {
        if (!enabled) return
        synchronized(lock) {
            for (grant in loadGrants()) restoreGrant(grant)
        }
    }

    /**
     * Re-activate, right now, the stored grant with the longest folder that covers [path].
     * True if such a grant exists, false otherwise.
     */
    fun releaseCovering(path: String): Boolean {
        if (!enabled) return false
        synchronized(lock) {
            // Nested grants can both cover path. The deepest folder is preferred.
            val covering = loadGrants()
                .filter { isWithin(it.folder, path) }
                .maxByOrNull { it.folder.length }
            return if (covering != null) {
                restoreGrant(covering)
                true
            } else {
                false
            }
        }
    }

    /**
     * True if the store is enabled and no stored grant covers [path]. A covering grant is
     * activated on the way.
     */
    fun needsAccessFor(path: String): Boolean =
        enabled && !releaseCovering(path)

    private fun restoreGrant(grant: Grant) {
        val folder = grant.folder
        val bookmark = grant.bookmark
        // Already activated in this process and the folder is still reachable.
        if (folder in grantedFolders && directoryExists(folder)) return
        val access = runCatching { bookmarks.resolveBookmark(bookmark) }
            .onFailure { Logger2.logger().errorWithThrowable(Tag, "Bookmark for $folder failed to open", it) }
            .getOrNull() ?: return
        // Marked before the refresh, so a failed refresh still leaves the folder counted as
        // granted.
        grantedFolders += folder
        // The fresh bookmark is stored under the original folder's key, not access.path, so it
        // replaces the stale entry.
        if (access.isStale) { // store a fresh bookmark while access holds
            runCatching { bookmarks.createBookmark(access.path) }.getOrNull()
                ?.let { storeBookmark(folder, it) }
        }
    }

    private fun storeBookmark(folder: String, bookmark: ByteArray) {
        val value = folder + "\n" + Base64.getEncoder().encodeToString(bookmark)
        // java.util.prefs caps values at 8 KB; a larger one is not kept.
        if (value.length > Preferences.MAX_VALUE_LENGTH) {
            Logger2.logger().warn(Tag) { "Bookmark for $folder is too large to keep" }
            return
        }
        // Preferences keys are capped at 80 characters and a path can be longer. The SHA-256 hex
        // key is always 64. Saving the same folder again overwrites its entry.
        prefs.put(KeyHasher.hash(folder), value)
    }

    /**
     * If listing keys fails, nothing is restored. An entry without '\n' yields the whole string as
     * both folder and Base64 text.
     */
    private fun loadGrants(): List<Grant> = runCatching { prefs.keys().toList() }.getOrDefault(emptyList())
        .mapNotNull { key ->
            val entry = prefs.get(key, null) ?: return@mapNotNull null
            val folder = entry.substringBefore('\n')
            val bookmark = runCatching { Base64.getDecoder().decode(entry.substringAfter('\n')) }.getOrNull()
            if (folder.isBlank() || bookmark == null) null else Grant(folder, bookmark)
        }

    /**
     * A directory that exists but can't be listed still counts as unreachable, so its grant is
     * re-activated.
     */
    private fun directoryExists(path: String): Boolean =
        runCatching { File(path).let { it.isDirectory && it.list() != null } }.getOrDefault(false)

    /** A stored [folder] and its [bookmark] bytes. */
    private class Grant(val folder: String, val bookmark: ByteArray)

    private object KeyHasher {
        fun hash(path: String): String = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private companion object {

        const val Tag: String = "FolderAccessGrants"
    }
}
