package com.velnoro.platform.rekordbox

/** Result of validating a user-picked Rekordbox library root on disk. */
sealed interface RekordboxLibraryValidation {
    data class Valid(val libraryRoot: String) : RekordboxLibraryValidation
    /**
     * libraryRoot is null only when the picked path was empty or blank.
     */
    data class Invalid(val message: String, val libraryRoot: String?) : RekordboxLibraryValidation
}
