package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.SyncPayloadEncoder

/**
 * Suspend body that returns [SyncPayloadEncoder]'s result for the two payload strings.
 */
internal class PayloadMatch(
    private val first: String,
    private val second: String,
    private val syncId: String,
) {
    /**
     * Returns SyncPayloadEncoder.matches for the two strings and the sync id; nothing runs until invoked.
     */
    suspend operator fun invoke(): Boolean = SyncPayloadEncoder.matches(first, second, syncId)
}
