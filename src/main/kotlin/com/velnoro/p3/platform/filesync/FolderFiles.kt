package com.velnoro.p3.platform.filesync

import java.io.File

private val audioExtensions = setOf("mp3", "flac", "m4a", "ogg", "wav", "aiff", "aif", "alac", "aac")

/**
 * Audio files under [root], grouped by the folder that holds them. Folders and files are sorted by
 * path, so positions stay stable between scans; hidden files and folders are skipped.
 */
internal fun listAudioPathsByFolder(root: String): Map<String, List<String>> {
    val rootDir = File(root)
    if (!rootDir.isDirectory) return emptyMap()
    return rootDir.walkTopDown()
        .onEnter { it == rootDir || !it.name.startsWith(".") }
        .filter { it.isFile && !it.name.startsWith(".") && it.extension.lowercase() in audioExtensions }
        .map { it.absolutePath.replace('\\', '/') }
        .sorted()
        .groupByTo(LinkedHashMap()) { it.substringBeforeLast('/') }
        .toSortedMap()
}

/** Milliseconds since the epoch, or null when the file can't be read. */
internal fun lastModifiedOf(path: String): Long? =
    runCatching { File(path).lastModified() }.getOrNull()?.takeIf { it > 0L }

/** The file name with its extension: "/a/b/Song.mp3" gives "Song.mp3". */
internal fun fileNameOf(path: String): String = path.replace('\\', '/').substringAfterLast('/')

/** The file name without its extension: "/a/b/Song.mp3" gives "Song". */
internal fun baseNameOf(path: String): String = fileNameOf(path).substringBeforeLast('.')

/**
 * Returns (artist, title). A tagged artist is kept; without one, "Artist - Title" in the title or
 * else in the file name is split. A missing title falls back to the file name.
 */
internal fun splitArtistAndTitle(title: String?, author: String?, baseName: String): Pair<String?, String?> {
    if (!author.isNullOrBlank()) return author to (title?.takeIf { it.isNotBlank() } ?: baseName)
    val text = title?.takeIf { it.isNotBlank() } ?: baseName
    val index = text.indexOf(" - ")
    if (index <= 0) return null to text
    return text.substring(0, index).trim() to text.substring(index + 3).trim()
}
