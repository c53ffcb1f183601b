package com.velnoro.platform.rekordbox

/** Canonical Rekordbox database locations for one library directory. */
object RekordboxDatabasePaths {
    /**
     * Trailing '/' and '\' are stripped and the parts joined with '/': "C:\lib\" becomes
     * "C:\lib/master.db".
     */
    fun masterDbPathFor(pickedPath: String): String {
        val root = pickedPath.trim().trimEnd('/', '\\')
        return "$root/master.db"
    }
}
