package com.velnoro.data.sync

/**
 * Trims [this]; returns `null` when the trimmed string is blank.
 */
fun String.trimOrNull(): String? = trim().takeIf { it.isNotBlank() }
