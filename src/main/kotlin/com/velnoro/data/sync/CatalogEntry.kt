package com.velnoro.data.sync

/**
 * Sealed group of [SyncItem] catalog entries.
 */
sealed interface CatalogEntry : SyncItem
