/*
 * Resolves one path with a fallback and collects de-duplicated folder paths.
 */
package com.velnoro.app.data.file

import com.velnoro.p3.platform.tangle.HomeDirectory
import com.velnoro.p3.platform.tangle.PathExpander

suspend fun resolvePath(): String? {
    return findMasterDbPath()
        ?: PathExpander.expand(HomeDirectory.rekordboxRoot())
}

// Hooks take precedence over the folder picker; blank entries are dropped.
suspend fun findPaths(defaultRoot: String? = null): List<String> {
    // A non-null list from listResolver wins even if it is empty; pathResolver's single result is
    // wrapped in a one-item list.
    return (FileHooks.listResolver?.invoke(defaultRoot)
        ?: FileHooks.pathResolver?.let { listOf(it(defaultRoot)) }
        ?: pickFolderPaths(defaultRoot))
        .filter { !it.isBlank() }
        .distinct()
}
