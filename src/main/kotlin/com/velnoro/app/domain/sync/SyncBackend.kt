package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import com.velnoro.p3.logging.AppLogger
import com.velnoro.domain.sync.review.CrossSourceReach
import kotlinx.coroutines.flow.Flow

interface SyncBackend {

    /** The source this backend syncs for. */
    suspend fun loadSource(): Source?

    /** The source types this backend supports. */
    fun supportedTypes(): Set<SourceType>

    /**
     * Derived from supportedTypes, so an implementation only needs to list its types for this
     * check to follow.
     */
    fun supports(type: SourceType): Boolean = type in supportedTypes()

    fun priority(): Float = 0.5f

    suspend fun loadIdentifiers(): Set<String> = emptySet()

    suspend fun listIdentifiers(): Set<String> = emptySet()

    /** Loads a snapshot of the tag with the given id from the backend. */
    suspend fun loadTagSnapshot(id: String): TagSnapshot? = null

    fun supportsBatching(): Boolean = false

    /** Applies the given operation to the identified tag. */
    suspend fun applyOpsForId(
        id: String,
        ops: SyncChange,
        snapshot: TagSnapshot?,
    ): String?

    /** Applies the given operation to the identified tag. */
    suspend fun applyOpsForTag(
        tag: Tag,
        ops: SyncChange,
        snapshotHint: TagSnapshot? = null,
    ): String? {
        // Validation runs first, so if it throws, applyOpsForId is never called. The id passed on
        // is the tag's source id.
        TagSyncValidator.validateTagOperation(tag, ops)
        return applyOpsForId(tag.source.id, ops, snapshotHint)
    }

    /** Returns the names of the tags that exist on the backend from the provided local [ids]. */
    suspend fun loadTagNames(ids: List<Long>): Map<Long, String> = emptyMap()

    /** Returns the labels of the tags that exist on the backend from the provided local [ids]. */
    suspend fun loadTagLabels(ids: List<Long>): Map<Long, String> = emptyMap()

    /**
     * Resolves identifiers into this backend's IDs.
     */
    suspend fun resolveIdentifiers(ids: Collection<String>): Set<String> = emptySet()

    /**
     * By default this returns an empty set rather than the input, so every id is filtered out.
     */
    suspend fun filterIdentifiers(ids: Set<String>): Set<String> = emptySet()

    /** Default no-op. */
    suspend fun forgetIdentifiers(ids: Set<String>?) {}

    /**
     * Returns per-track identifiers ([TrackKeyLookup]); default none.
     */
    fun syncSession(): TrackKeyLookup? = null

    /** Returns the subset of [ids] that this backend can reach. */
    suspend fun findReachableIds(ids: List<Long>): Set<Long> = emptySet()

    /**
     * Returns typed reachability for the requested [ids]: those found by [findReachableIds] are
     * ready, the rest unavailable.
     */
    suspend fun checkReach(ids: List<Long>): Map<Long, CrossSourceReach> {
        // Returns early so findReachableIds is never called with an empty list.
        if (ids.isEmpty()) return emptyMap()
        val reachable = findReachableIds(ids)
        // Every requested id gets an entry, and duplicate ids collapse to one key. With the
        // default findReachableIds, which returns an empty set, all ids are Unavailable.
        return ids.associateWith { id -> if (id in reachable) CrossSourceReach.Ready else CrossSourceReach.Unavailable }
    }

    /**
     * Observes changes from the backend for the given identifiers.
     */
    fun observeChanges(ids: Set<String>?): Flow<SyncUpdate>

    /** Same as [observeChanges] for a non-null set of IDs. */
    fun observeFiltered(ids: Set<String>): Flow<SyncUpdate> {
        // Delegates to observeChanges, so overriding observeChanges also changes what this method
        // emits.
        return observeChanges(ids)
    }

    /** Default no-op. */
    suspend fun runSyncBlock(block: suspend () -> Unit) {}

    /**
     * Called once a fetch of [identifiers] (all lists when null) has finished without errors, so a
     * backend can store what it estimated during the run. Default no-op.
     */
    suspend fun stampPendingAddedAts(identifiers: Set<String>?) {}

    /** The log that a backend's sync writes to. */
    val syncLogger: AppLogger get() = AppLogger.instance()

    /** The update that ends a fetch failed by [e]. */
    fun syncError(message: String, e: Throwable): SyncUpdate = SyncUpdate.Error("$message: ${e.message}")
}
