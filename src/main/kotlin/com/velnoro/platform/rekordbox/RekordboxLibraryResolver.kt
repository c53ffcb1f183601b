/*
 * Turns a picked path into a library validation: it trims and expands the path, strips trailing
 * slashes, and checks the master.db beneath it, returning Valid only when that file is readable.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.p3.platform.tangle.PathExpander

object RekordboxLibraryResolver {
suspend fun resolveLibrary(pickedPath: String?): RekordboxLibraryValidation {
    val raw = pickedPath?.trim().orEmpty()
    val expanded = PathExpander.expand(raw).trim()
    val root = expanded.trimEnd('/')
    // Null, blank or slash-only input stops here with no library root.
    if (root.isBlank()) {
        return RekordboxLibraryValidation.Invalid(
            message = "No library found.",
            libraryRoot = null,
        )
    }
    val masterDbPath = RekordboxDatabasePaths.masterDbPathFor(root)
    return when (checkAccessibility(masterDbPath)) {
        RekordboxMasterDbAccessibility.Readable -> RekordboxLibraryValidation.Valid(root)
        // Both failures below still report the cleaned root.
        RekordboxMasterDbAccessibility.Unreadable ->
            RekordboxLibraryValidation.Invalid(
                message = "Can't read this library.",
                libraryRoot = root,
            )
        RekordboxMasterDbAccessibility.Missing ->
            RekordboxLibraryValidation.Invalid(
                message = "No library found.",
                libraryRoot = root,
            )
    }
}
}
