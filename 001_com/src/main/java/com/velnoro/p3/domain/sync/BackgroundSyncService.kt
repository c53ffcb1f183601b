package com.velnoro.p3.domain.sync

import com.velnoro.app.data.file.SyncStats
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.time.Clock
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

class BackgroundSyncService(
    private val syncStore: SyncSnapshotStore,
    private val sourceRepository: SourceRepository,
    private val coroutineRunner: CoroutineScope,
    private val enrichment: SourceEnrichment,
    private val statsStore: SyncStatsStore,
    private val clock: Clock = Clock.System
) {
    private val _activeKeysFlow = MutableStateFlow<Map<Long, SyncEvent?>>(emptyMap())
    private val lastKnownStatus = MutableStateFlow<Map<Source, SyncEvent>>(emptyMap())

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
            if (event is SyncEvent.Loaded) {
                sourceRepository.markLastSuccessfulSync(file.id, clock.now())
                recordStats(file, "file_import", event.stats)
            }
            if (event is SyncEvent.Failed) {
                recordFailure(file, "file_import", event)
            }
            publishEvent(file, event)
        }
        // The events flow is cold. Nothing is handled until the launched job collects it.
        val drain: suspend () -> Unit = { handled.collect { } }
        return coroutineRunner.launch { drain() }
    }

    fun resumeFile(file: Source.File): Job = coroutineRunner.launch {
        val snapshot = syncStore.loadSnapshot(file)
        if (snapshot != null) {
            applyResult(file, resumeInterrupted(file, snapshot))
        } else {
            // With no snapshot to resume, a source last seen as Busy would stay that way. A Loaded
            // status replaces it so observers see the sync as ended.
            if (lastKnownStatus.value[file] is SyncEvent.Busy) {
                publishEvent(file, SyncEvent.Loaded(file, "Sync stopped", ""))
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

    private fun resumeInterrupted(source: Source, snapshot: SyncSnapshot): Flow<SyncEvent> =
        syncStore.resume(source, snapshot)

    private fun applyResult(source: Source, events: Flow<SyncEvent>) {
        // The source is marked active before the collecting job starts, so activeKeys shows it at
        // once. finishSync in that job removes it.
        _activeKeysFlow.update { it + (source.id to null) }
        coroutineRunner.launch {
            val lastEvent = collectEvents(source, events)
            // Success means the final event was Loaded. An empty flow leaves lastEvent null and
            // counts as failure.
            finishSync(source.id, lastEvent is SyncEvent.Loaded)
        }
    }

    private suspend fun collectEvents(source: Source, events: Flow<SyncEvent>): SyncEvent? {
        var lastEvent: SyncEvent? = null
        events.collect { event ->
            lastEvent = event
            if (event is SyncEvent.Loaded) {
                val stats = event.stats
                if (stats != null) {
                    statsStore.record(stats)
                }
                recordStats(source, syncKind(source), event.stats)
            }
            if (event is SyncEvent.Failed) {
                recordFailure(source, syncKind(source), event)
            }
            if (event is SyncEvent.Busy) {
                // A new start clears the source's previous error, so syncErrors only holds
                // failures since the last Busy.
                recordStarted(source, syncKind(source))
            }
            publishEvent(source, event)
            broadcast(event)
            logEvent(event)
            val lookup = enrichment.forSource(source)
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

    private fun publishEvent(source: Source, event: SyncEvent) {
        // This map is keyed by the Source itself, while the other maps are keyed by id.
        lastKnownStatus.update { it + (source to event) }
    }

    private fun recordStarted(source: Source, kind: String) {
        syncErrors.update { it - source.id }
    }

    private fun recordStats(source: Source, kind: String, stats: SyncStats?) {
        if (stats != null) {
            lastSyncStats.update { it + (source.id to stats) }
        }
    }

    private fun recordFailure(source: Source, kind: String, event: SyncEvent.Failed) {
        syncErrors.update { it + (source.id to event) }
    }

    private fun broadcast(event: SyncEvent) {
    }

    private fun logEvent(event: SyncEvent) {
    }

    private fun enrich(event: SyncEvent, lookup: TrackKeyLookup) {
    }

    private fun updateActive(event: SyncEvent) {
    }

    private fun finishSync(sourceId: Long, success: Boolean, error: String? = null) {
        _activeKeysFlow.update { it - sourceId }
    }
}
