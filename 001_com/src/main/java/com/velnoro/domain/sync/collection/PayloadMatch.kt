package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.SyncPayloadEncoder

/**
 * Suspend body that returns [SyncPayloadEncoder]'s result for the two payload strings.
 */
internal class PayloadMatch(
    private val first: String,
    private val second: String,
) {
    /**
     * Returns SyncPayloadEncoder.matches for the two strings; nothing runs until invoked.
     */
    suspend operator fun invoke(): String = SyncPayloadEncoder.matches(first, second)
}
