/*
 * Finds a Rekordbox library from a picked path, which may be null.
 */
package com.velnoro.platform.rekordbox

interface RekordboxLibraryLookup {
    suspend fun findLibrary(pickedPath: String?): RekordboxLibraryValidation
}
