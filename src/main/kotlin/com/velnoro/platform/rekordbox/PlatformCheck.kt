/*
 * Reports whether the JVM's os.name property names macOS or Windows.
 */
package com.velnoro.platform.rekordbox

import java.util.Locale

object PlatformCheck {
    fun isMacOrWindows(): Boolean {
        // A missing property becomes empty, so the check returns false.
        val osName = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        return osName.contains("mac") || osName.contains("win")
    }
}
