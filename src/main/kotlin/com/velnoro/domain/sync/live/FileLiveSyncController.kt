package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.p3.logging.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps file sources the user toggled for live sync synced as they change.
 * Watching is *opt-in* — only a source in [watcher]'s selected set is
 * watched — and only while its source is still `active`.
 *
 * For each watched source it listens to the [ChangeFeed], merges the
 * resulting changes into a single pending [SyncScope], and once the changes
 * have settled hands that scope to [BackgroundSyncService.syncFile].
 */
class FileLiveSyncController(
    private val watcher: LiveSyncState3,
    private val repository: SourceRepository,
    private val syncService: BackgroundSyncService,
    private val store: ChangeFeed,
    private val logger: Logger,
    private val scope: CoroutineScope,
) {

    private val jobs = mutableMapOf<Watched, Job>()
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // Watch only the file sources the user has toggled on (opt-in).
            watcher.selectedIds.combine(repository.observeAll()) { selected, sources ->
                sources
                    .filter { it.status == SourceStatus.Active && it.source.id in selected }
                    .map { it.source }
                    .filterIsInstance<Source.File>()
                    .filter { isFileSource(it) }
            }.collect { file -> watchOnly(file) }
        }
    }

    /**
     * Opt [file] in or out of live sync. Off stops its watch job too, since
     * [watchOnly] keys watches off the selection.
     */
    fun setWatched(file: Source.File, watched: Boolean) {
        watcher.setSelected(file.id, watched)
    }

    private fun watchOnly(watched: List<Source.File>) {
        // Keyed on root path as well, so moving a source's root cancels the old watch and starts a
        // new one.
        val wanted = watched.associateBy { Watched(it.id, it.rootPath) }

        // Stop watching sources that are no longer eligible.
        (jobs.keys - wanted.keys).forEach { jobs.remove(it)?.cancel() }
        // Start watching the newly-eligible ones.
        wanted.forEach { (key, file) ->
            if (key !in jobs) jobs[key] = scope.launch { syncFile(file) }
        }
    }

    /**
     * Sync [file] in full once, then keep syncing it as it changes. Each change
     * from [ChangeFeed.changesFor] is merged into a single pending [SyncScope];
     * a sync runs after the changes settle for [QUIET_WINDOW_MS]. The pending
     * scope is taken (and cleared) before each sync; on failure it is set to a
     * full sync so the next run retries the whole source.
     */
    private suspend fun syncFile(file: Source.File) = coroutineScope {
        // Conflated, so triggers that arrive while a sync is running collapse into one follow-up
        // run, and trySend never suspends.
        val work = Channel<Unit>(Channel.CONFLATED)
        // Starts as a full sync with a trigger already queued, so the first pass syncs the whole
        // source before any change arrives.
        val pending = MutableStateFlow<SyncScope?>(SyncScope.Everything)
        work.trySend(Unit)

        launch {
            store.changesFor(file.rootPath)
                .onEach { change -> pending.update { it?.merge(change) ?: change } }
                .debounce(QUIET_WINDOW_MS)
                .collect { work.trySend(Unit) }
        }

        for (ignored in work) {
            // Takes and clears the scope in one step; changes merged during the sync build a new
            // scope for the next run. Null means an earlier run already took them.
            val scope = pending.getAndUpdate { null } ?: continue
            // Null paths ask for a full sync.
            val paths = (scope as? SyncScope.Paths)?.paths
            val succeeded = try {
                syncService.syncFile(file, paths)
            } catch (e: Exception) {
                // Rethrown so cancelling the watch job ends the loop instead of being logged as a
                // failed sync.
                if (e is CancellationException) throw e
                logger.warn("FileLiveSyncController") { "Live sync of ${file.name} failed: ${e.message}" }
                false
            }
            // No trigger is sent here, so the full retry waits for the next settled change.
            if (!succeeded) pending.update { SyncScope.Everything }
        }
    }

    private data class Watched(val sourceId: Long, val rootPath: String)

    private companion object {
        // Quiet window that changes must settle for before a sync runs.
        const val QUIET_WINDOW_MS = 2_000L
    }
}
