/*
 * Supplies the user's home directory and a rekordbox root chosen by a substring of os.name,
 * returned unexpanded with a leading ~.
 */
package com.velnoro.p3.platform.tangle

object HomeDirectory {
    fun userHome(): String = System.getProperty("user.home")

    fun rekordboxRoot(): String {
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("mac") -> "~/Library/Pioneer/rekordbox"
            os.contains("win") -> "~/AppData/Roaming/Pioneer/rekordbox"
            else -> "~/Pioneer/rekordbox"
        }
    }
}
