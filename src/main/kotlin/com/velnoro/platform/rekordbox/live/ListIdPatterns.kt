package com.velnoro.platform.rekordbox.live

/**
 * Validates Rekordbox list identifiers: exactly 32 lowercase hex characters
 * with no separators.
 */
val pattern: Regex = Regex("^[0-9a-f]{32}$")
