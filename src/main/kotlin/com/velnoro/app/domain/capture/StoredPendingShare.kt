/*
 * Serializable form of a pending capture share, converted to and from PendingCaptureShare.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.logging.UuidV7
import kotlinx.serialization.Serializable

@Serializable
internal data class StoredPendingShare(
    val submissionId: String? = null,
    val share: StoredShare
) {
    fun toPending(): PendingCaptureShare {
        // A null or blank stored id gets a fresh UuidV7, so repeated calls on such a record return
        // different ids.
        val id = submissionId?.takeIf { it.isNotBlank() } ?: UuidV7.newUuidV7At()
        return PendingCaptureShare(submissionId = id, payload = share.toPayload())
    }

    companion object {
        fun fromPending(p: PendingCaptureShare): StoredPendingShare =
            StoredPendingShare(
                submissionId = p.submissionId,
                share = StoredShare.fromPayload(p.payload)
            )
    }
}
