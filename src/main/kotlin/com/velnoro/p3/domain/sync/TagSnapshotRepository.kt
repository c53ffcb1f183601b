package com.velnoro.p3.domain.sync

import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.SourceCache
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.p3.domain.platformlist.PlatformListCatalog
import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import com.velnoro.p3.domain.sync.combined.CombinedListSyncer
import com.velnoro.domain.sync.review.LocalListChanges
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.CancellationException

/**
 * Sync operations over configured sources, dispatched to the [CombinedList] processor
 * that handles each source.
 */
class TagSnapshotRepository(
    private val repository: SourceRepository,
    private val processors: List<CombinedList>,
    private val clock: Clock,
    // Cross-source sync; backs [observeCombined], [linkedSources] and [linkedTags].
    private val syncer: CombinedListSyncer,
    // Optional per-source processors, consulted before [processors].
    private val sourceCache: SourceCache?,
) {
    /**
     * Full event stream. This and the three axis variants below share the status bookkeeping in
     * syncEventsVia; eventsFor, tagEventsFor and eventsWith record no status.
     */
    fun syncEvents(source: Source): Flow<SyncEvent> = syncEventsVia(source) { it.syncEvents() }

    /** Tag axis of [syncEvents]. See [CombinedList.tagEvents]. */
    fun tagEvents(source: Source): Flow<SyncEvent> = syncEventsVia(source) { it.tagEvents() }

    /** Playlist axis of [syncEvents]. See [CombinedList.playlistEvents]. */
    fun playlistEvents(source: Source): Flow<SyncEvent> = syncEventsVia(source) { it.playlistEvents() }

    /** Track-list axis of [syncEvents]. See [CombinedList.listEvents]. */
    fun listEvents(source: Source): Flow<SyncEvent> = syncEventsVia(source) { it.listEvents() }

    /**
     * Streams the events that [select] picks from [source]'s processor after checking that
     * [source] is configured, and records status changes as they pass: [SyncEvent.Completed]
     * marks the source `Active` and stamps its last successful sync, [SyncEvent.Idle]
     * after a [SyncEvent.InProgress] marks it `Active`, and [SyncEvent.Failed.Unauthorized] marks
     * it `Unauthorised`.
     *
     * On cancellation, a source that was `Unauthorised` before the call and has seen a
     * [SyncEvent.InProgress] is marked `Active` before the [CancellationException] is rethrown.
     */
    private fun syncEventsVia(
        source: Source,
        select: (CombinedList) -> Flow<SyncEvent>,
    ): Flow<SyncEvent> = flow {
        // One snapshot of the configured sources is taken when collection starts. A repository
        // flow that ends without emitting counts as no sources, so require fails.
        val all = repository.observeAll().firstOrNull().orEmpty()
        val configuredSources = all.map { it.source }
        // Membership uses Source equality, while wasUnauthorised below matches by id only.
        require(source in configuredSources) {
            "Source $source is not configured (no active instance found)."
        }
        // Status before this call; gates the recovery write on cancellation.
        val wasUnauthorised = all.firstOrNull { it.source.id == source.id }?.status ==
            SourceStatus.Unauthorised
        // Runs inside the flow builder, so a missing processor surfaces to the collector as
        // IllegalArgumentException, not at the call site.
        val processor = requireProcessor(source)
        // Per call: set once this collection has seen a Busy.
        var sawBusy = false
        // Only emission is guarded. Failures from require or requireProcessor above are never
        // caught here.
        try {
            emitAll(
                select(processor).onEach { event ->
                    when (event) {
                        is SyncEvent.InProgress -> sawBusy = true
                        is SyncEvent.Completed -> {
                            // clock.now() is read twice, so the status date and the last-sync
                            // stamp can differ slightly.
                            repository.updateStatusAndDate(source.id, SourceStatus.Active, clock.now())
                            repository.markLastSuccessfulSync(source.id, clock.now())
                        }
                        is SyncEvent.Idle -> if (sawBusy) {
                            // A Conflict marks the source Active only after a Busy in this same
                            // collection. A Conflict with no prior Busy leaves the status
                            // unchanged.
                            repository.updateStatusAndDate(source.id, SourceStatus.Active, clock.now())
                        }
                        is SyncEvent.Failed.Unauthorized ->
                            repository.updateStatusAndDate(source.id, SourceStatus.Unauthorised)
                        else -> {}
                    }
                },
            )
        } catch (e: CancellationException) {
            // The recovery write happens only when the source was Unauthorised before the
            // call and a Busy was seen; cancellation is rethrown afterwards.
            if (wasUnauthorised && sawBusy) {
                repository.updateStatusAndDate(source.id, SourceStatus.Active, clock.now())
            }
            // Rethrowing keeps cancellation propagating to the collector; swallowing it would end
            // the flow as if it had completed normally.
            throw e
        }
    }

    /** Events for [name] on [source]. See [CombinedList.eventsNamed]. */
    fun eventsFor(source: Source, name: String): Flow<SyncEvent> = flow {
        // Checked at collection time, so an unconfigured source fails the collector rather than
        // the call.
        requireConfigured(source)
        emitAll(requireProcessor(source).eventsNamed(name))
    }

    /** Tag-axis events for [name] on [source]. See [CombinedList.tagEventsNamed]. */
    fun tagEventsFor(source: Source, name: String): Flow<SyncEvent> = flow {
        requireConfigured(source)
        emitAll(requireProcessor(source).tagEventsNamed(name))
    }

    /** Events from running [action] through [source]'s processor. See [CombinedList.eventsWith]. */
    fun eventsWith(source: Source, action: suspend (SyncBackend) -> String): Flow<SyncEvent> = flow {
        requireConfigured(source)
        emitAll(requireProcessor(source).eventsWith(action))
    }

    // ─── Cross-source sync ──────────────────────
    // Delegates onto [syncer].

    /** Combined sync flow over [sources]. See [CombinedListSyncer]. */
    fun observeCombined(sources: Set<Source>): Flow<SyncEvent> = syncer.observeCombinedSync(sources)

    /** Sources that [syncer] reports as already linked. */
    suspend fun linkedSources(): Set<Source> = syncer.linkedSources()

    /** Tags sharing [tag]'s `linkGroupId` on another syncable, sync-supported source that has
     *  a processor; empty when [tag] is unlinked. */
    suspend fun linkedTags(tag: Tag): List<Tag> {
        val groupId = tag.linkGroupId ?: return emptyList()
        // A group id that syncer does not report gives no peers.
        val peers = syncer.groupTagsByLinkGroup()[groupId] ?: return emptyList()
        val syncable = repository.observeSyncable().firstOrNull().orEmpty().map { it.source.id }.toSet()
        // Processor support is tested by type alone. Unlike processorFor, this never calls
        // sourceCache.getOrCreate.
        return peers.filter { other ->
            other.source != tag.source &&
                other.source.source.id in syncable &&
                PlatformListCatalog.isSyncSupported(other.source.source) &&
                (processors.any { it.supports(other.source.source.type) } || sourceCache?.supportsType(other.source.source.type) == true)
        }
    }

    /** Ids of [source] and of every configured source handled by the same processor; just
     *  [source]'s id when [sourceCache] supports its type or no processor handles it. */
    suspend fun linkedIds(source: Source): Set<Long> {
        // Types handled by sourceCache never share ids with other sources.
        if (sourceCache?.supportsType(source.type) == true) return setOf(source.id)
        val processor = processorForType(source.type) ?: return setOf(source.id)
        val infos = repository.observeAll().firstOrNull().orEmpty()
        // Compares by identity. Because processorForType returns the first match, sources of types
        // A and B group together when both resolve to the same processor instance. The source
        // itself appears again when configured, and the set drops the duplicate.
        val sharing = infos
            .map { it.source }
            .filter { processorForType(it.type) === processor }
        // source.id is always included, even when source is not among the configured sources.
        return mutableSetOf(source.id).apply { sharing.forEach { add(it.id) } }
    }

    /** Tag counts by name for [source]; throws when no processor backs [source]. */
    suspend fun tagCounts(source: Source): Map<String, Int>? =
        requireProcessor(source).tagCounts(source)

    /** Track-list counts by name for [source]; throws when no processor backs [source]. */
    suspend fun listCounts(source: Source): Map<String, Int>? =
        requireProcessor(source).listCounts(source)

    /** Current count for [name] on [source] (see [CombinedList.countFor]); throws when no
     *  processor backs [source]. */
    suspend fun countFor(source: Source, name: String): Int? =
        requireProcessor(source).countFor(source, name)

    /** Whether [name] resolves on [source] (see [CombinedList.containsName]); throws when
     *  no processor backs [source]. */
    suspend fun containsName(source: Source, name: String): Boolean =
        requireProcessor(source).containsName(source, name)

    /** Names known for [source] by its processor; empty when there is none. */
    suspend fun namesFor(source: Source): Set<String> =
        processorFor(source)?.names(source) ?: emptySet()

    /** Batch counts for [names]; with no processor for [source] each name reports 0. */
    suspend fun forEachName(
        source: Source,
        names: Collection<String>,
        action: suspend (String, Int) -> Unit,
    ) {
        processorFor(source)?.forEachName(source, names, action)
            ?: names.forEach { action(it, 0) }
    }

    /** Local list changes for [source] via its processor; `null` when there is none. */
    fun localChanges(source: Source, lastSync: Set<String>?, names: List<String>): kotlinx.coroutines.flow.Flow<LocalListChanges>? =
        processorFor(source)?.localChanges(source, lastSync, names)

    /** The [TrackKeyLookup] of [source]'s backend (see [CombinedList.backend]); `null` when
     *  there is no processor or backend. */
    fun backendTrackKeys(source: Source): TrackKeyLookup? =
        processorFor(source)?.backend()?.syncSession()

    /**
     * The first supporting processor wins, so the order of processors decides overlaps and the
     * grouping in linkedIds.
     */
    private fun processorForType(type: SourceType): CombinedList? =
        processors.firstOrNull { it.supports(type) }

    /**
     * The processor [sourceCache] provides for [source], else the first of [processors]
     * that supports its type; `null` when neither exists.
     */
    private fun processorFor(source: Source): CombinedList? =
        sourceCache?.getOrCreate(source) ?: processorForType(source.type)

    /** [processorFor], throwing when there is no processor. */
    private fun requireProcessor(source: Source): CombinedList =
        processorFor(source)
            ?: throw IllegalArgumentException(
                "No processor registered for source type ${source.type}",
            )

    private suspend fun requireConfigured(source: Source) {
        // Same one-snapshot check as in syncEventsVia. Sources are matched by equality, not id.
        val all = repository.observeAll().firstOrNull().orEmpty()
        require(source in all.map { it.source }) {
            "Source $source is not configured (no active instance found)."
        }
    }
}
