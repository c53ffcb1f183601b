package com.velnoro.app.data.file

import com.velnoro.music.platform.AudioHeaderSniffer.TrackFileNames

// A folder reference is a string, told apart by its shape:
//
//   "content://…/tree/…"               a SAF tree URI
//   "bookmark:<TREE_PATH>"             a bookmarked tree
//   "bookmark:<TREE_PATH>|<REL_PATH>"  plus a sub-folder relative to that tree
internal fun isFolderUri(path: String): Boolean = path.startsWith("content://") || path.startsWith(BookmarkPrefix)

/** The tree part of a bookmark ref (everything before `|`), or null for anything else. */
internal fun bookmarkPath(path: String): String? =
    if (path.startsWith(BookmarkPrefix)) path.substringBefore("|") else null

/** The sub-folder after `|` in a bookmark ref, or null if there is none or it is empty. */
internal fun bookmarkSubpath(folder: String): String? {
    if (!folder.startsWith(BookmarkPrefix)) return null
    val delim = folder.indexOf("|")
    return if (delim < 0) null else folder.substring(delim + 1).takeIf { it.isNotEmpty() } // no suffix ⇔ the tree root
}

/** Joins [rel], trimmed of slashes, onto the tree of [base] with a `|`; an empty [rel] gives the tree alone. */
internal fun joinPath(base: String, rel: String): String {
    // bookmarkPath keeps the "bookmark:" prefix. An existing suffix on base is replaced, not
    // extended: ("bookmark:/M|a", "b/") gives "bookmark:/M|b".
    val tree = bookmarkPath(base) ?: base
    val cleaned = rel.trim('/')
    return if (cleaned.isEmpty()) tree else "$tree|$cleaned"
}

/** One folder level up: a bookmark ref loses its deepest suffix segment (and becomes the bare tree
 *  ref once no suffix is left); a plain path just snips its last `/`-segment. */
internal fun parentOf(path: String): String {
    // A plain path with no '/' comes back unchanged.
    val bookmarked = bookmarkPath(path) ?: return path.substringBeforeLast('/')
    val opened = bookmarkSubpath(path) ?: return bookmarked
    val opened1 = opened.trimEnd('/')
    // "bookmark:/M|a/b" gives "bookmark:/M|a". "bookmark:/M|a" gives "bookmark:/M".
    return if (!opened1.contains('/')) bookmarked else joinPath(bookmarked, opened1.substringBeforeLast('/'))
}

/** Normalizes a path: a content:// document URI keeps its authority and gets its document id passed
 *  through [TrackFileNames.decodePercentEncoding]; anything else gets `\` turned into `/`. */
internal fun encodeDocumentUri(uri: String): String {
    if (!uri.startsWith("content://")) return uri.replace('\\', '/')
    val rest = uri.removePrefix("content://")
    val docs = rest.substringAfter("/document/", "").substringBefore(Sep)
    // Only the first segment after /document/ is kept. Anything after a raw '/' is dropped.
    if (docs.isEmpty()) return uri // not a /document/ URI
    return "content://${rest.substringBefore(Sep)}/document/${TrackFileNames.decodePercentEncoding(docs)}"
}

/** True if [child] is [folder] itself or lies underneath it. */
internal fun isWithin(folder: String, child: String): Boolean {
    if (!folder.startsWith("content://") && !child.startsWith("content://")) {
        val dir = folder.trimEnd('/', '\\')
        val path = child.trimEnd('/', '\\')
        // Accepts '\' as well, so Windows-style children still match.
        return path == dir || path.startsWith("$dir/") || path.startsWith("$dir\\") ||
            (bookmarkPath(dir) == dir && path.startsWith("$dir|"))
    }
    val (childVol, childPath) = parseTreeUri(child) ?: return false
    val (volume, base) = parseTreeUri(folder) ?: return false
    if (childVol != volume) return false
    val b = base.trimEnd('/')
    val c = childPath.trimEnd('/')
    // Whole leading segments, so "/Music10" is not under "/Music"; a base ending in ':'
    // (a volume root such as "primary:") covers anything that starts with it.
    return c == b || c.startsWith("$b/") || (b.endsWith(':') && c.startsWith(b))
}

// Splits a SAF tree URI into its authority and its decoded tree id; null for anything that isn't one.
private fun parseTreeUri(uri: String): Pair<String, String>? {
    if (!uri.startsWith("content://")) return null
    val rest = uri.removePrefix("content://")
    // A /document/ URI is rejected here, so it never counts as within a tree.
    val tree = rest.substringAfter("/tree/", "").substringBefore(Sep) // a URI without /tree/ gives null
    if (tree.isEmpty()) return null
    return rest.substringBefore(Sep) to TrackFileNames.decodePercentEncoding(tree)
}

private const val BookmarkPrefix = "bookmark:"
private const val Sep = '/'
