package com.velnoro.app.domain.sync

import com.velnoro.app.data.file.SyncStats
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.sync.enrichment.BpmKeyEnricher
import com.velnoro.p3.domain.sync.enrichment.CoverArtEnricher
import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import com.velnoro.p3.domain.sync.enrichment.TrackMetadataEnricher
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.velnoro.data.sync.SyncedSourcesStore
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisCoordinator
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisTrigger
import com.velnoro.djlibrary.domain.core.SourceListChange
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.p3.platform.filesync.FolderSync
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asStateFlow

/**
 * How long a source may stay at Loaded before publishConflictIfLoaded publishes a Conflict for it.
 */
private const val SYNC_EVENT_CONFLICT_DELAY_MS: Long = 5_000L
/**
 * Runs background syncs of sources and single tags and publishes their sync events.
 */
class BackgroundSyncService(
    internal val syncStore: SyncStore,
    private val repository: SourceRepository,
    private val coroutineRunner: CoroutineScope,
    private val clock: Clock = Clock.System,
    private val appScope: CoroutineScope,
    internal val sourceSyncer: TagSnapshotRepository,
    private val importThroughput: TagImportThroughput = NoOpTagImportThroughput,
    private val settings: PreferencesRepository,
    private val syncedSourcesStore: SyncedSourcesStore,
    private val trackAnalysis: TrackAudioAnalysisCoordinator?,
    internal val syncStatsLogger: SyncStatsLogger,
    private val reconnectCoordinator: ReconnectCoordinator,
    private val folderSync: FolderSync,
    private val trackRepository: TrackRepository,
    private val metadataEnricher: TrackMetadataEnricher,
    private val bpmKeyEnricher: BpmKeyEnricher,
    private val coverArtEnricher: CoverArtEnricher,
) : SyncListener {

    /** The library changed outside a source sync (collection sync, review): every source's pending changes are recounted. */
    override fun onSyncComplete() {
        lastKnownStatus.value.keys.forEach { scheduleRecount(SourceListChange(it.id, null)) }
    }

    /** Lists [changedIds] of [source] changed outside its sync: they are recounted. */
    override fun onSourceSynced(source: Source, changedIds: Set<String>) {
        changedIds.forEach { scheduleRecount(SourceListChange(source.id, it)) }
    }


    private val _activeKeysFlow = MutableStateFlow<Map<Long, SyncEvent?>>(emptyMap())
    private val lastKnownStatus = MutableStateFlow<Map<Source, SyncEvent>>(emptyMap())

    /** The last known sync state of each source. */
    fun syncStates(): StateFlow<Map<Source, SyncEvent>> = lastKnownStatus.asStateFlow()

    // Ids of the sources that currently have a sync running
    val activeKeys: StateFlow<Set<Long>> = object : StateFlow<Set<Long>> {
        override val value: Set<Long>
            get() = _activeKeysFlow.value.keys

        // By the StateFlow contract, the replay cache holds exactly one element, the current
        // value.
        override val replayCache: List<Set<Long>>
            get() = listOf(value)

        // StateFlow.collect must return Nothing. The mapped StateFlow never completes, so
        // awaitCancellation only satisfies the type. distinctUntilChanged drops updates where only
        // the map's values changed and the key set stayed the same.
        override suspend fun collect(collector: FlowCollector<Set<Long>>): Nothing {
            _activeKeysFlow.map { it.keys }.distinctUntilChanged().collect(collector)
            awaitCancellation()
        }
    }

    val lastSyncStats = MutableStateFlow<Map<Long, SyncStats>>(emptyMap())
    val syncErrors = MutableStateFlow<Map<Long, SyncEvent.Failed>>(emptyMap())

    /**
     * Cancelling the returned job stops the wait only. The job being joined keeps running.
     */
    fun awaitCompletion(job: Job): Job = coroutineRunner.launch {
        job.join()
    }

    fun importFile(file: Source.File, events: Flow<SyncEvent>, onStatus: (SyncEvent) -> Unit): Job {
        _activeKeysFlow.update { it + (file.id to null) }
        val handled = events.onEach { event ->
            onStatus(event)
            if (event is SyncEvent.Completed) {
                repository.markLastSuccessfulSync(file.id, clock.now())
                recordStats(file, "file_import", event.stats)
            }
            if (event is SyncEvent.Failed) {
                recordFailure(file, "file_import", event)
            }
            publishEvent(file, event)
        }
        // The events flow is cold. Nothing is handled until the launched job collects it.
        val drain: suspend () -> Unit = { handled.collect { } }
        return coroutineRunner.launch {
            try {
                drain()
            } finally {
                finishSync(file.id, false)
            }
        }
    }

    /**
     * Syncs the file source [file] now, only the files at [paths] when given (all when null), and
     * tells whether the sync completed.
     */
    suspend fun syncFile(file: Source.File, paths: Set<String>?): Boolean {
        _activeKeysFlow.update { it + (file.id to null) }
        val completed = collectEvents(file, folderSync.observeSync(file, paths)) is SyncEvent.Completed
        finishSync(file.id, completed)
        return completed
    }

    /**
     * Syncs [source] now, handing each of its events to [onEvent] as the service takes it in; refused
     * with a failed event while another sync runs.
     */
    suspend fun syncSource(source: Source, onEvent: (SyncEvent) -> Unit) {
        if (isAlreadyRunning("sync of ${source.type.name} ${source.id}")) {
            return onEvent(SyncEvent.Failed.Generic(source, "Sync failed", "another sync is running"))
        }
        _activeKeysFlow.update { it + (source.id to null) }
        try {
            val completed = collectEvents(source, sourceSyncer.syncEvents(source).onEach(onEvent)) is SyncEvent.Completed
            finishSync(source.id, completed)
        } finally {
            finishRun()
        }
    }

    fun resumeFile(file: Source.File): Job = coroutineRunner.launch {
        val snapshot = syncStore.loadSnapshot(file)
        if (snapshot != null) {
            applyResult(file, resumeInterrupted(file, snapshot))
        } else {
            // With no snapshot to resume, a source last seen as Busy would stay that way. A Loaded
            // status replaces it so observers see the sync as ended.
            if (lastKnownStatus.value[file] is SyncEvent.InProgress) {
                publishEvent(file, SyncEvent.Completed(file, "Sync stopped", ""))
            }
            finishSync(file.id, false)
        }
    }

    fun resume(source: Source): Job = coroutineRunner.launch {
        val snapshot = syncStore.loadSnapshot(source)
        if (snapshot != null) {
            applyResult(source, resumeInterrupted(source, snapshot))
        } else {
            finishSync(source.id, false)
        }
    }

    private fun resumeInterrupted(source: Source, snapshot: InterruptedSessionProgress): Flow<SyncEvent> =
        sourceSyncer.syncEvents(source)

    private fun applyResult(source: Source, events: Flow<SyncEvent>) {
        // The source is marked active before the collecting job starts, so activeKeys shows it at
        // once. finishSync in that job removes it.
        _activeKeysFlow.update { it + (source.id to null) }
        coroutineRunner.launch {
            val lastEvent = collectEvents(source, events)
            // Success means the final event was Loaded. An empty flow leaves lastEvent null and
            // counts as failure.
            finishSync(source.id, lastEvent is SyncEvent.Completed)
        }
    }

    private suspend fun collectEvents(source: Source, events: Flow<SyncEvent>): SyncEvent? {
        var lastEvent: SyncEvent? = null
        events.collect { event ->
            lastEvent = event
            if (event is SyncEvent.Completed) {
                val stats = event.stats
                if (stats != null) {
                    syncStatsLogger.log(stats)
                }
                recordStats(source, syncKind(source), event.stats)
            }
            if (event is SyncEvent.Failed) {
                recordFailure(source, syncKind(source), event)
            }
            if (event is SyncEvent.InProgress) {
                // A new start clears the source's previous error, so syncErrors only holds
                // failures since the last Busy.
                recordStarted(source, syncKind(source))
            }
            publishEvent(source, event)
            broadcast(event)
            logEvent(event)
            val lookup = sourceSyncer.backendTrackKeys(source)
            if (lookup != null) {
                enrich(event, lookup)
            }
            updateActive(event)
        }
        return lastEvent
    }

    /**
     * Anonymous classes have no simple name and yield an empty kind.
     */
    private fun syncKind(source: Source): String = source::class.simpleName.orEmpty()

    internal fun publishEvent(source: Source, event: SyncEvent) {
        // This map is keyed by the Source itself, while the other maps are keyed by id.
        lastKnownStatus.update { it + (source to event) }
        _syncing.update { it + (source.id to event) }
    }

    private val _tagStates = MutableStateFlow<Map<TagSource, SyncEvent>>(emptyMap())
    private val _pendingSources = MutableStateFlow<Set<Long>>(emptySet())
    private val _tagSources = MutableStateFlow<List<TagSource>>(emptyList())
    private val running = MutableStateFlow(false)

    private val tagSyncExceptionHandler = CoroutineExceptionHandler { _, cause ->
        Logger2.instance().errorWithThrowable("BackgroundSyncService", cause) { "Tag sync failed" }
    }

    /** [event] as [source]'s own: the same state, carried by [source]. */
    internal fun eventForSource(event: SyncEvent, source: Source): SyncEvent = when (event) {
        is SyncEvent.Idle -> event.copy(source = source)
        is SyncEvent.ChangesPending -> event.copy(source = source)
        is SyncEvent.InProgress -> event.copy(source = source)
        is SyncEvent.Completed -> event.copy(source = source)
        is SyncEvent.Failed.Unauthorized -> event.copy(source = source)
        is SyncEvent.Failed.Generic -> event.copy(source = source)
        is SyncEvent.MergeReview -> event.copy(source = source)
        is SyncEvent.Interrupted -> event.copy(source = source)
    }

    /** The last known sync state of each source, as [applySourceInfos] rebuilds it. */
    internal val syncStates: MutableStateFlow<Map<Source, SyncEvent>> get() = lastKnownStatus

    /** The source infos last reported, by source. */
    internal val displayStates = MutableStateFlow<Map<Source, SourceInfo>>(emptyMap())

    /** Saved progress of interrupted syncs. */
    internal val progressSnapshots: SyncStore get() = syncStore

    /**
     * The state of a known source after a new report: an unauthorised source needs reconnecting,
     * a count of pending changes shows on an idle source and leaves one that has none; any other
     * state stays.
     */
    internal fun buildStatus(
        existingState: SyncEvent,
        newSource: Source,
        pendingChanges: Int,
        sourceStatus: SourceStatus,
    ): SyncEvent = when {
        sourceStatus == SourceStatus.Unauthorised -> SyncEvent.Failed.Unauthorized(
            source = newSource,
            title = "Re-authentication required",
            message = "Please reconnect your ${newSource.displayName} account",
        )
        pendingChanges > 0 && (existingState is SyncEvent.Idle || existingState is SyncEvent.ChangesPending) ->
            SyncEvent.ChangesPending(source = newSource, pendingChanges = pendingChanges)
        pendingChanges == 0 && existingState is SyncEvent.ChangesPending -> SyncEvent.Idle(newSource)
        else -> rebindStatus(existingState, newSource)
    }

    /** The state of a sync that stopped with [progress] saved. */
    internal fun errorFor(source: Source, progress: InterruptedSessionProgress): SyncEvent =
        SyncEvent.Interrupted(
            source = source,
            title = "Sync interrupted",
            message = "${progress.completedTagIds.size} of ${progress.totalTagCount} lists synced",
            completedCount = progress.completedTagIds.size,
            totalCount = progress.totalTagCount,
        )

    /** Failures and reviews wait for the user, so a new report keeps them. */
    internal fun SyncEvent.isRetained(): Boolean = this is SyncEvent.Failed || this is SyncEvent.MergeReview

    internal fun rebindStatus(existingState: SyncEvent, newSource: Source): SyncEvent =
        eventForSource(existingState, newSource)

    /** Forgets a source that is no longer reported: its run stops and its states go. */
    internal fun processRemoval(source: Source) {
        jobs.remove(source.id)?.cancel()
        lastKnownStatus.update { it - source }
        _syncing.update { it - source.id }
        syncErrors.update { it - source.id }
        lastSyncStats.update { it - source.id }
        _pendingSources.update { it - source.id }
    }

    /** Latest sync event per source id. */
    fun sourceStates(): StateFlow<Map<Long, SyncEvent>> = syncing

    /** Latest sync event per tag source. */
    fun tagStates(): StateFlow<Map<TagSource, SyncEvent>> = _tagStates.asStateFlow()

    /** Ids of the sources whose pending changes are being recounted. */
    fun pendingSources(): StateFlow<Set<Long>> = _pendingSources.asStateFlow()

    /** True while a source or tag sync runs. */
    fun isRunning(): StateFlow<Boolean> = running.asStateFlow()

    /** True while a sync of [source] runs. */
    fun isSourceActive(source: Source): Boolean = jobs[source.id]?.isActive == true || source.id in activeKeys.value

    /** Item counts of the lists of [source] as its last sync stored them, by list id. */
    suspend fun knownTagCounts(source: Source): Map<String, Int>? = sourceSyncer.tagCounts(source)

    /**
     * The running sync job of the source of [tag]; without one, a live sync of [tag] alone, started
     * now (its result shows in [tagStates]).
     */
    fun activeJob(tag: Tag): Job? = jobs[tag.source.source.id]?.takeIf { it.isActive }
        ?: appScope.launch(tagSyncExceptionHandler) { runTagSync(tag, RunMode.Live, tag.source.source, tag.source) }

    /**
     * Runs [block] on [source]'s backend, then syncs the list whose id it returns, as one sync run.
     * Null, without running, while another sync runs; else the run's last event.
     */
    suspend fun withSyncBlocked(source: Source, block: suspend SyncBackend.() -> String): SyncEvent? {
        if (isAlreadyRunning("write to ${source.type.name} ${source.id}")) return null
        return try {
            collectEvents(source, sourceSyncer.eventsWith(source) { backend -> backend.block() })
        } finally {
            finishRun()
        }
    }

    /** Starts a normal (not forced) sync of [source]. */
    fun triggerSync(source: Source) = sync(source, forced = false)

    /** Tag sources that single-tag syncs may run on. */
    fun setTagSources(tagSources: List<TagSource>) {
        _tagSources.value = tagSources
    }

    /**
     * True when a run is already going; otherwise marks one as running. The caller clears the
     * mark with [finishRun] when its flow ends.
     */
    private fun isAlreadyRunning(description: String): Boolean {
        if (running.compareAndSet(expect = false, update = true)) return false
        Logger2.instance().info("BackgroundSyncService", "Skipped $description: another sync is running")
        return true
    }

    /** True while another run goes; unlike [isAlreadyRunning] it marks nothing. */
    internal fun isSyncBlocked(description: String): Boolean {
        if (!running.value) return false
        Logger2.instance().info("BackgroundSyncService", "Skipped $description: another sync is running")
        return true
    }

    private fun finishRun() {
        running.value = false
    }

    private fun publishTagEvent(source: Source, kind: String, stats: SyncStats?) =
        recordStats(source, kind, stats)

    private fun publishTagEvent(source: Source, kind: String, event: SyncEvent.Failed) =
        recordFailure(source, kind, event)

    private fun publishTagSourceEvent(tagSource: TagSource, event: SyncEvent) {
        _tagStates.update { it + (tagSource to event) }
    }

    private fun scheduleRecount(change: SourceListChange) {
        _pendingSources.update { it + change.sourceId }
    }

    private fun publishPendingChanges(source: Source, counts: PendingChangeCounts) {
        _pendingSources.update { it - source.id }
        if (counts.total > 0) {
            publishEvent(source, SyncEvent.ChangesPending(source, pendingChanges = counts.total))
        } else if (syncEventFor(source) is SyncEvent.ChangesPending) {
            publishEvent(source, SyncEvent.Idle(source))
        }
    }

    private fun recordStarted(source: Source, kind: String) {
        syncErrors.update { it - source.id }
    }

    private fun recordStats(source: Source, kind: String, stats: SyncStats?) {
        if (stats != null) {
            lastSyncStats.update { it + (source.id to stats) }
        }
    }

    internal fun recordFailure(source: Source, kind: String, event: SyncEvent.Failed) {
        syncErrors.update { it + (source.id to event) }
    }

    /** A source run's event is also the state of each list of that source that single-tag syncs wait on. */
    private fun broadcast(event: SyncEvent) {
        val lists = _tagSources.value.filter { it.source.id == event.source.id }
        if (lists.isNotEmpty()) _tagStates.update { states -> states + lists.associateWith { event } }
    }

    private fun logEvent(event: SyncEvent) {
        Logger2.instance().info(
            "BackgroundSyncService",
            "${event.source.displayName}: ${event::class.simpleName} ${event.title}${event.message?.let { " - $it" }.orEmpty()}",
        )
    }

    /**
     * After a completed sync of a source whose backend has a [lookup], its tracks get what they lack: album release
     * date and label through the lookup, then BPM/key from the match cache and cover art, each only where missing.
     */
    private fun enrich(event: SyncEvent, lookup: TrackKeyLookup) {
        if (event !is SyncEvent.Completed) return
        appScope.launch {
            metadataEnricher.enrichAlbumMetadata(event.source, lookup)
            trackRepository.getAllTracksBySource(event.source).getOrNull().orEmpty().forEach { track ->
                bpmKeyEnricher.enrichTrack(track)
                coverArtEnricher.enrichCover(track)
            }
        }
    }

    /** A running source's entry in activeKeys holds its latest event; a final event ends it. */
    private fun updateActive(event: SyncEvent) {
        val id = event.source.id
        _activeKeysFlow.update { active ->
            when {
                id !in active -> active
                event is SyncEvent.Completed || event is SyncEvent.Failed || event is SyncEvent.Interrupted -> active - id
                else -> active + (id to event)
            }
        }
    }

    private fun finishSync(sourceId: Long, success: Boolean, error: String? = null) {
        _activeKeysFlow.update { it - sourceId }
    }

    /**
     * Latest sync event per source id. publishConflictIfLoaded reads this map, not the run's local
     * state.
     */
    private val _syncing = MutableStateFlow<Map<Long, SyncEvent>>(emptyMap())
    internal val syncing = _syncing.asStateFlow()

    internal val jobs = mutableMapOf<Long, Job>()

    private val recountCollectors = RecountCollector()
    private val publishPendingChanges = PublishPendingChanges()

    private fun syncEventFor(source: Source) = syncing.value[source.id]

    fun sync(source: Source, forced: Boolean) = launchSyncWithEvents(source, RunMode.Manual, forced)

    /**
     * The throughput is paused before the Paused run is launched, because both steps run in order
     * in one coroutine.
     */
    fun pause(source: Source) {
        appScope.launch {
            importThroughput.pause(source.id)
            launchSyncWithEvents(source, RunMode.Paused, false)
        }
    }

    /**
     * Finished is published at once. The running collection is not awaited.
     */
    fun cancel(source: Source) {
        importThroughput.cancel(source.id)
        publishEvent(source, SyncEvent.Interrupted(source, "Sync stopped", "", 0, 0))
    }

    fun restore(source: Source) {
        launchSyncWithEvents(source, RunMode.Automatic, false)
    }

    fun syncLiveFile(source: Source) {
        launchSyncWithEvents(source, RunMode.Live, false)
    }

    fun launchSyncWithEvents(source: Source, mode: RunMode, forced: Boolean) {
        // A file source is read by the folder sync, which no processor of the repository serves.
        if (source is Source.File) { jobs[source.id] = appScope.launch { syncFile(source, null) }; return }
        jobs[source.id] = appScope.launch {
            // StatusCollector writes each event into this. If the run is skipped because one is
            // already running, Loading stays here and is what gets published.
            val syncing = Ref.ObjectRef<SyncEvent>()
            syncing.element = SyncEvent.InProgress(source, "Sync", currentActivity = "Loading")
            runSourceSync(source, mode, forced, syncing)

            publishEvent(source, syncing.element)
            // Flags a conflict if the source still shows Loaded after the delay. Launched outside
            // this job, so the source doesn't count as active while the delay runs.
            appScope.launch {
                publishConflictIfLoaded(source)
            }
            // Only a loaded run that wasn't cancelled goes on to the post-sync work.
            val cancelledBeforeQueueing = source.id in importThroughput.cancelledSourceIds()
            if (syncing.element !is SyncEvent.Completed || cancelledBeforeQueueing) return@launch
            when (source.type) {
                SourceType.Bandcamp -> {
                    val bandcamp = source as? Source.Bandcamp
                    if (bandcamp != null && trackAnalysis != null) {
                        analyseBandcampAfterSync(trackAnalysis, bandcamp)
                    }
                }
                SourceType.Vinyl ->
                    addSourceAwaitingRemoval(syncedSourcesStore, source.id)
                // The other types have no post-sync step.
                else -> Unit
            }
        }
    }

    internal fun launchTagSyncWithEvents(tag: Tag, mode: RunMode, source: Source) {
        val tagSourceId = tag.source.id
        // An unknown tag source returns without launching anything or publishing any event.
        val tagSource = _tagSources.value.find { it.id == tagSourceId } ?: return
        appScope.launch(tagSyncExceptionHandler) {
            runTagSync(tag, mode, source, tagSource)
        }
    }

    private suspend fun runSourceSync(
        source: Source,
        mode: RunMode,
        forced: Boolean,
        syncing: Ref.ObjectRef<SyncEvent>,
    ) {
        if (isAlreadyRunning("sync of ${source.type.name} ${source.id}")) return

        // Live and Automatic ignore forced. The forced flag only chooses between forcedSync and
        // defaultSync for the other modes.
        val flow =
            when {
                mode == RunMode.Live -> sourceSyncer.syncEvents(source)
                mode == RunMode.Automatic -> sourceSyncer.syncEvents(source)
                forced -> sourceSyncer.syncEvents(source)
                else -> sourceSyncer.syncEvents(source)
            }
        try {
            flow.collect(StatusCollector(syncing, this@BackgroundSyncService, source))
        } finally {
            finishRun()
        }
    }

    private suspend fun publishConflictIfLoaded(source: Source) {
        delay(SYNC_EVENT_CONFLICT_DELAY_MS)
        if (syncEventFor(source) is SyncEvent.Completed) {
            publishEvent(source, SyncEvent.Idle(source))
        }
    }

    private suspend fun markUnauthorisedSource(source: Source) {
        reconnectCoordinator.markUnauthorised(source)
    }

    private suspend fun analyseBandcampAfterSync(analysis: TrackAudioAnalysisCoordinator, source: Source.Bandcamp) {
        // Nothing is started when no track is eligible. Otherwise the auto-analyse setting
        // decides.
        if (analysis.countEligibleTracks(source) == 0) return
        if (settings.getAutoAnalyzeAfterSync()) {
            analysis.startBatchAnalysis(source, TrackAudioAnalysisTrigger.POST_SYNC_AUTO)
        }
    }

    private suspend fun addSourceAwaitingRemoval(
        store: SyncedSourcesStore,
        sourceId: Long,
    ) {
        // Cancellation is rethrown so it keeps propagating. Other failures are only logged, so the
        // finished sync is not failed by them.
        try {
            store.addSourceAwaitingRemoval(sourceId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Logger2.instance().errorWithThrowable("BackgroundSyncService", cause) {
                "Could not queue source $sourceId for Collection Sync after its sync"
            }
        }
    }

    /**
     * Returns false when another run blocks this one, true once the flow completes.
     */
    private suspend fun runTagSync(tag: Tag, mode: RunMode, source: Source, tagSource: TagSource): Boolean {
        if (isAlreadyRunning("single-tag sync of ${tag.source.id}")) return false

        val flow =
            when {
                mode == RunMode.Live -> sourceSyncer.tagEventsFor(source, tag.source.id)
                else -> sourceSyncer.eventsFor(source, tag.source.id)
            }
        try { flow.collect { event ->
            (event as? SyncEvent.Completed)?.let { loaded ->
                loaded.stats?.let(syncStatsLogger::log)
                publishTagEvent(source, TAG_FOLDER_NAME, loaded.stats)
            }
            (event as? SyncEvent.Failed)?.let { publishTagEvent(source, TAG_FOLDER_NAME, it) }
            publishTagSourceEvent(tagSource, event)
            // Source-level events are published only for Finished, or when no job for this source
            // is active, so an active source sync keeps its own status.
            val active = jobs[source.id]?.isActive == true
            if (event is SyncEvent.Interrupted || !active) {
                publishEvent(source, event)
            }
        } } finally {
            finishRun()
        }
        return true
    }

    private inner class RecountCollector : FlowCollector<SourceListChange> {
        override suspend fun emit(value: SourceListChange) = scheduleRecount(value)
    }

    private inner class PublishPendingChanges {
        suspend fun publish(source: Source, counts: PendingChangeCounts) =
            publishPendingChanges(source, counts)
    }

    /** Writes each event of a run into [syncing] and publishes it for [source]. */
    private class StatusCollector(
        private val syncing: Ref.ObjectRef<SyncEvent>,
        private val service: BackgroundSyncService,
        private val source: Source,
    ) : FlowCollector<SyncEvent> {
        override suspend fun emit(value: SyncEvent) {
            syncing.element = value
            service.publishEvent(source, value)
        }
    }

    internal companion object {
        /** Label under which tag-sync events are published. */
        private const val TAG_FOLDER_NAME = "tag"
    }
}
