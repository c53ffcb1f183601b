package com.velnoro.domain.sync.collection

/**
 * Thrown when asked to recreate a source instance for a [syncKey] that has
 * already been tombstoned.
 */
class TombstonedSourceException(val syncKey: String) : Exception(
    "Refusing to recreate tombstoned source instance: $syncKey",
)
