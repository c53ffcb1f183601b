package com.velnoro.music.platform

/** What the host this program runs on allows. */
object PlatformInfo {
    object Availability {
        /** Device flows (Rekordbox, iTunes) need a host outside an app-sandbox container. */
        fun isAvailable(): Boolean = !SandboxDetector.isInSandboxContainer()
    }
}
