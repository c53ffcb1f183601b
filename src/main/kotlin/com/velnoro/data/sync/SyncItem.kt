/*
 * Sealed root for sync items, each of which exposes a string key.
 */
package com.velnoro.data.sync

public sealed interface SyncItem {
    public val key: String
}
