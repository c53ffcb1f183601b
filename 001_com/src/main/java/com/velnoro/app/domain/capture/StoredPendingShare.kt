package com.velnoro.app.domain.capture

import com.velnoro.p3.logging.UuidV7
import kotlinx.serialization.Serializable

@Serializable
private data class StoredPendingShare(
    val submissionId: String? = null,
    val share: StoredShare
) {
    fun toPending(): QueuedCapture {
        // A missing or blank id gets a fresh UuidV7 here, so such entries still load but get a
        // different id on every call.
        val id = submissionId?.takeIf { it.isNotBlank() } ?: UuidV7.newUuidV7At()
        return QueuedCapture(id = id, payload = share.toPayload())
    }

    companion object {
        fun fromPending(p: QueuedCapture): StoredPendingShare =
            StoredPendingShare(
                submissionId = p.id,
                share = StoredShare.fromPayload(p.payload)
            )
    }
}
