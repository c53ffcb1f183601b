/*
 * Reduces a parsed snapshot to local-file tracks that are unique by path, plus user playlists
 * limited to the kept tracks. filterPlaylists compares normalized IDs against keptPersistentIds,
 * so that set should hold normalized IDs, such as those of the tracks dedupeTracksByPath returns.
 */
package com.velnoro.platform.itunes

import com.velnoro.p3.logging.Logger2

object ITunesSnapshotFilter {
/**
 * The location runs through fileUrlToPath again, so different spellings of the same file collapse
 * to one path. The first track for each path wins.
 */
fun dedupeTracksByPath(snapshot: ITunesLibrarySnapshot): List<ITunesTrack> {
    val seen = mutableSetOf<String>()
    return snapshot.tracks
        .filter { it.isLocalFileTrack() }
        .mapNotNull { track ->
            val path = ITunesNormalizer.fileUrlToPath(track.location) ?: return@mapNotNull null
            if (!seen.add(path)) {
                Logger2.get().warn("ITunesSnapshotFilter") {
                    "Skipping duplicate iTunes path $path for persistentId=${track.persistentId}"
                }
                return@mapNotNull null
            }
            track.copy(
                persistentId = ITunesNormalizer.normalizePersistentId(track.persistentId),
                location = path,
                locationKind = ITunesLocationKind.File,
            )
        }
}

/**
 * Library, Music and Other playlists are dropped. Entries are normalized before the membership
 * test, and tracks that were not kept disappear from a playlist while the playlist itself remains.
 */
fun filterPlaylists(
    snapshot: ITunesLibrarySnapshot,
    keptPersistentIds: Set<String>,
): List<ITunesPlaylist> =
    snapshot.playlists
        .filter { it.distinguishedKind == ITunesDistinguishedKind.User }
        .map { playlist ->
            playlist.copy(
                persistentId = ITunesNormalizer.normalizePersistentId(playlist.persistentId),
                trackPersistentIds = playlist.trackPersistentIds
                    .map { ITunesNormalizer.normalizePersistentId(it) }
                    .filter { it in keptPersistentIds },
            )
        }
}
