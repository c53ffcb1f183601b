package com.velnoro.p3.platform.sync.collection

import com.velnoro.p3.api.sync.CollectionCoverageResponse
import com.velnoro.p3.api.sync.CollectionDigestResponse
import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.CollectionFetchResponse
import com.velnoro.p3.api.sync.CollectionKeysResponse
import com.velnoro.p3.api.sync.CollectionPullResponse
import com.velnoro.p3.api.sync.CollectionPushRequest
import com.velnoro.p3.api.sync.CollectionPushResponse
import com.velnoro.p3.api.sync.CollectionSnapshotResponse
import com.velnoro.p3.api.sync.CollectionStatusResponse
import com.velnoro.p3.api.sync.CollectionTreeRequest
import com.velnoro.p3.api.sync.CollectionTreeResponse

import kotlinx.coroutines.flow.StateFlow

/**
 * Every call reports its outcome as a Result; only syncing and fetchTree have default bodies.
 */
interface CollectionSyncClient {
    /**
     * Defaults to the shared package-level flag, so implementations that don't override it all
     * report the same value.
     */
    val syncing: StateFlow<Boolean> get() = collectionSyncing

    suspend fun status(id: Long? = null, token: String? = null): Result<CollectionStatusResponse>

    suspend fun coverage(force: Boolean = false): Result<CollectionCoverageResponse>

    suspend fun fetchDigest(): Result<CollectionDigestResponse>

    suspend fun fetchKeys(
        collection: String,
        cursor: String?,
        limit: Int,
    ): Result<CollectionKeysResponse>

    /** Transports without tree support report a failure by default. */
    suspend fun fetchTree(request: CollectionTreeRequest): Result<CollectionTreeResponse> =
        Result.failure(UnsupportedOperationException("collection sync tree is not supported"))

    suspend fun fetchEntities(keys: List<CollectionEntityKey>): Result<CollectionFetchResponse>

    suspend fun pullChanges(sinceVersion: Long, limit: Int): Result<CollectionPullResponse>

    suspend fun fetchSnapshot(
        collection: String?,
        cursor: String?,
        limit: Int,
        collectionVersionFloor: Long,
    ): Result<CollectionSnapshotResponse>

    suspend fun pushChanges(request: CollectionPushRequest): Result<CollectionPushResponse>

    /** Client that always answers with empty, successful responses. */
    object NoOpCollectionSyncClient : CollectionSyncClient {
        // version is 0 when an id is passed and null otherwise; the global counters are always
        // zero.
        override suspend fun status(id: Long?, token: String?): Result<CollectionStatusResponse> =
            Result.success(
                CollectionStatusResponse(globalVersion = 0L, oplogSize = 0, version = id?.let { 0L }),
            )

        override suspend fun coverage(force: Boolean): Result<CollectionCoverageResponse> =
            Result.success(CollectionCoverageResponse(emptyMap(), serverVersion = 0L))

        override suspend fun fetchDigest(): Result<CollectionDigestResponse> =
            Result.success(CollectionDigestResponse(emptyMap(), serverVersion = 0L))

        override suspend fun fetchKeys(
            collection: String,
            cursor: String?,
            limit: Int,
        ): Result<CollectionKeysResponse> =
            Result.success(CollectionKeysResponse(keys = emptyList(), false))

        // Overrides the failing default, so callers get an empty tree at version 0 instead of an
        // error.
        override suspend fun fetchTree(request: CollectionTreeRequest): Result<CollectionTreeResponse> =
            Result.success(CollectionTreeResponse(0L))

        override suspend fun fetchEntities(keys: List<CollectionEntityKey>): Result<CollectionFetchResponse> =
            Result.success(CollectionFetchResponse(entities = emptyList()))

        // Echoes sinceVersion as serverVersion with hasMore false, so a caller resuming from
        // serverVersion stays put and stops paging.
        override suspend fun pullChanges(sinceVersion: Long, limit: Int): Result<CollectionPullResponse> =
            Result.success(
                CollectionPullResponse(
                    entries = emptyList(),
                    serverVersion = sinceVersion,
                    hasMore = false,
                ),
            )

        // Echoes the requested collection and cursor back with no entities and hasMore false.
        override suspend fun fetchSnapshot(
            collection: String?,
            cursor: String?,
            limit: Int,
            collectionVersionFloor: Long,
        ): Result<CollectionSnapshotResponse> =
            Result.success(CollectionSnapshotResponse(emptyList(), collection, cursor, false, serverVersion = 0L))

        override suspend fun pushChanges(request: CollectionPushRequest): Result<CollectionPushResponse> =
            Result.success(CollectionPushResponse(serverVersion = 0L))
    }
}
