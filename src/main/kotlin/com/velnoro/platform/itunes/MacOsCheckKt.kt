package com.velnoro.platform.itunes

/**
 * Returns true when the `os.name` system property reports macOS.
 */
fun isMacOs(): Boolean = (System.getProperty("os.name") ?: "").lowercase().contains("mac")
