/*
 * Signals a source instance not yet synced, keeping its key and naming it in the message.
 */
package com.velnoro.domain.sync.collection

class SourceInstanceNotSyncedException(
    val syncKey: String,
) : Exception("Source instance not synced yet: $syncKey")
