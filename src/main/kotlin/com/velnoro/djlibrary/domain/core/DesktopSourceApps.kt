package com.velnoro.djlibrary.domain.core

import com.velnoro.platform.itunes.isMacOs
import com.velnoro.platform.rekordbox.PlatformCheck

/** Which desktop app sources are available on the current platform. */
data class DesktopSourceApps(
    val itunes: Boolean,
    val rekordbox: Boolean,
) {
    companion object {
        /**
         * Each call builds a new value. iTunes is offered only on macOS, and Rekordbox on macOS or
         * Windows.
         */
        fun detect(): DesktopSourceApps = DesktopSourceApps(
            itunes = isMacOs(),
            rekordbox = PlatformCheck.isMacOrWindows(),
        )
    }
}
