package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations

class CollectionSyncer(
    private val captureOperations: CollectionSyncCaptureOperations,
) {
    /**
     * Same source sync as syncIfDifferent's first step, but with isForced set to true.
     */
    suspend fun refreshCollection(syncKey: String) {
        captureOperations.asReprojection {
            syncSourceInstance(
                syncKey = syncKey,
                isForced = true,
                batchHandler = getDefault(),
            )
        }
    }

    /**
     * When instanceId is blank or equal to syncKey, only the source instance is synced and no
     * separate instance-key sync runs.
     */
    suspend fun syncIfDifferent(
        instanceId: String,
        syncKey: String,
    ) {
        captureOperations.asReprojection {
            syncSourceInstance(
                syncKey = syncKey,
                isForced = false,
                batchHandler = getDefault(),
            )
            // The instance key is synced separately only when it is set and differs from the sync key.
            if (instanceId.isNotBlank() && instanceId != syncKey) {
                syncInstanceKey(instanceId)
            }
        }
    }

    private companion object {
        fun getDefault(): CollectionBatchHandler = batchHandler()
    }
}
