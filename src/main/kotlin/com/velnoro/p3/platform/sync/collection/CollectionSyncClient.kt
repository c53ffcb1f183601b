/*
 * Defines a suspend-based collection sync transport in which every operation returns a Result, so
 * failures arrive as values rather than exceptions. Callers can read server status, coverage and
 * digest, page through keys by entity type, and fetch entities by key. They can also pull changes
 * after a sequence, page through snapshots, and push changes. The syncing flag defaults to the
 * shared collectionSyncing flow. The NoOpCollectionSyncClient object answers every call with an
 * empty success.
 */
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

interface CollectionSyncClient {
    /**
     * Implementations inherit the shared top-level flow unless they override this, so every such
     * client reports the same value; that flow starts at false.
     */
    val syncing: StateFlow<Boolean> get() = collectionSyncing

    /** Whether the transport is currently retrying after a server or transport failure. */
    fun observeSyncing(): StateFlow<Boolean> = syncing

    /**
     * Both arguments default to null, so a bare fetchStatus() call is valid.
     */
    suspend fun fetchStatus(sinceSeq: Long? = null, clientId: String? = null): Result<CollectionStatusResponse>

    suspend fun fetchCoverage(filtered: Boolean = false): Result<CollectionCoverageResponse>

    suspend fun fetchDigest(): Result<CollectionDigestResponse>

    /**
     * Pages with afterKey and limit; the no-op client returns an empty key list with false, which
     * ends any loop that pages on that flag.
     */
    suspend fun fetchKeys(
        entityType: String,
        afterKey: String?,
        limit: Int,
    ): Result<CollectionKeysResponse>

    /** Transports without tree support report a failure by default. */
    suspend fun fetchTree(request: CollectionTreeRequest): Result<CollectionTreeResponse> =
        Result.failure(UnsupportedOperationException("collection sync tree is not supported"))

    suspend fun fetchEntities(keys: List<CollectionEntityKey>): Result<CollectionFetchResponse>

    /**
     * Incremental read starting from the since sequence and returning at most limit entities per
     * call.
     */
    suspend fun pull(since: Long, limit: Int): Result<CollectionPullResponse>

    /**
     * Every argument has a default, so fetchSnapshot() asks for the first page of
     * DEFAULT_SNAPSHOT_LIMIT (500) entries from sequence 0; afterType and afterKey together mark
     * where the next page starts.
     */
    suspend fun fetchSnapshot(
        afterType: String? = null,
        afterKey: String? = null,
        limit: Int = DEFAULT_SNAPSHOT_LIMIT,
        sinceSeq: Long = 0L,
        accountId: String? = null,
        clientId: String? = null,
        schemaVersion: Int? = null,
    ): Result<CollectionSnapshotResponse>

    suspend fun pushChanges(request: CollectionPushRequest): Result<CollectionPushResponse>

    /** Client that always answers with empty, successful responses. */
    object NoOpCollectionSyncClient : CollectionSyncClient {
        // The global counters are always zero.
        override suspend fun fetchStatus(sinceSeq: Long?, clientId: String?): Result<CollectionStatusResponse> =
            Result.success(
                CollectionStatusResponse(highestServerSeq = 0L, deviceCount = 0, pendingCount = 0L),
            )

        // Coverage and digest return empty maps with highestServerSeq 0, matching the zero
        // sequence from fetchStatus.
        override suspend fun fetchCoverage(filtered: Boolean): Result<CollectionCoverageResponse> =
            Result.success(CollectionCoverageResponse(emptyMap(), highestServerSeq = 0L))

        override suspend fun fetchDigest(): Result<CollectionDigestResponse> =
            Result.success(CollectionDigestResponse(emptyMap(), highestServerSeq = 0L))

        override suspend fun fetchKeys(
            entityType: String,
            afterKey: String?,
            limit: Int,
        ): Result<CollectionKeysResponse> =
            Result.success(CollectionKeysResponse(keys = emptyList(), false))

        // Overrides the interface default, so the no-op client answers tree requests with success
        // instead of UnsupportedOperationException.
        override suspend fun fetchTree(request: CollectionTreeRequest): Result<CollectionTreeResponse> =
            Result.success(CollectionTreeResponse(0L))

        override suspend fun fetchEntities(keys: List<CollectionEntityKey>): Result<CollectionFetchResponse> =
            Result.success(CollectionFetchResponse(entities = emptyList()))

        // Echoes since as nextSince with hasMore false, so a caller resuming from nextSince
        // stays put and stops paging.
        override suspend fun pull(since: Long, limit: Int): Result<CollectionPullResponse> =
            Result.success(
                CollectionPullResponse(
                    entities = emptyList(),
                    nextSince = since,
                    hasMore = false,
                ),
            )

        // Echoes the requested position back with no entities and hasMore false.
        override suspend fun fetchSnapshot(
            afterType: String?,
            afterKey: String?,
            limit: Int,
            sinceSeq: Long,
            accountId: String?,
            clientId: String?,
            schemaVersion: Int?,
        ): Result<CollectionSnapshotResponse> =
            Result.success(CollectionSnapshotResponse(emptyList(), afterType, afterKey, false, highestServerSeq = 0L))

        // Ignores the request contents and reports highestServerSeq 0 whatever was pushed.
        override suspend fun pushChanges(request: CollectionPushRequest): Result<CollectionPushResponse> =
            Result.success(CollectionPushResponse(highestServerSeq = 0L))
    }

    companion object {
        /**
         * Used as the default page size in fetchSnapshot.
         */
        const val DEFAULT_SNAPSHOT_LIMIT = 500
    }
}
