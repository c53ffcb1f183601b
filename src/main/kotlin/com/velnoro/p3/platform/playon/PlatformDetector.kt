/*
 * Maps the current platform info to a short platform label.
 */
package com.velnoro.p3.platform.playon

import com.velnoro.app.createPlatformInfo

object PlatformDetector {
    fun detectPlatform(): String? {
        val platform = createPlatformInfo()
        // A disabled platform gives null before the OS name is checked; any OS name other than
        // Android or iOS gives desktop.
        return when {
            !platform.isEnabled -> null
            platform.osName.startsWith("Android") -> "android"
            platform.osName.startsWith("iOS") -> "ios"
            else -> "desktop"
        }
    }
}
