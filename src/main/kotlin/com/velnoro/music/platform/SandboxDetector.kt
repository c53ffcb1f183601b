package com.velnoro.music.platform

/** Tells whether the app runs inside an app-sandbox container. */
object SandboxDetector {
    /**
     * An unset, empty or whitespace-only variable all count as outside the container.
     */
    fun isInSandboxContainer(): Boolean =
        System.getenv("APP_SANDBOX_CONTAINER_ID")?.isNotBlank() == true
}
