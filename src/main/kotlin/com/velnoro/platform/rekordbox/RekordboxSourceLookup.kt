package com.velnoro.platform.rekordbox

/** Wraps the object-level resolver as a [RekordboxLibraryLookup]. */
class RekordboxSourceLookup : RekordboxLibraryLookup {
    /**
     * Passes the path, even null, straight to the resolver.
     */
    override suspend fun findLibrary(path: String?): RekordboxLibraryValidation =
        RekordboxLibraryResolver.resolveLibrary(path)
}
