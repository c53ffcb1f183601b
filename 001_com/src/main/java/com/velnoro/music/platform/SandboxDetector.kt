package com.velnoro.music.platform

/**
 * An unset, empty or whitespace-only variable all count as outside the container.
 */
fun isInSandboxContainer(): Boolean =
    System.getenv("APP_SANDBOX_CONTAINER_ID")?.isNotBlank() == true
