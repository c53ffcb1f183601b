/*
 * Keeps recently used polling-based lists fresh by polling each one on an adaptive backoff, and
 * runs broader sync passes when sources, active source types or roaming preferences change.
 * LiveSyncEngine.start launches three loops that run only while live sync is available: a
 * debounced change watcher that calls runSyncPass, a five-second sweep that calls sweepStaleLists,
 * and a preference watcher that calls collectChanges. Lists enter the shared activeLists map
 * through scheduleTagPoll or refreshList, guarded by listMutex. The network-facing pollList and
 * runSyncPass share pollMutex, so at most one of them runs at a time and a busy lock makes the
 * other skip rather than wait.
 */
package com.velnoro.domain.sync.live

import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.SourceInfoRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.domain.sync.collection.CollectionState
import com.velnoro.app.domain.sync.LibraryWriteGate
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.SyncEvent

import kotlin.time.Clock

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.coroutineScope

private const val TAG = "LiveSyncEngine"
/**
 * Base poll interval for a list; backoff starts here and resets here whenever a change is seen.
 */
private const val MIN_CHECK_MS = 30000L
private const val HEAVY_CHECK_MS = 600000L
/**
 * Upper bound for the doubling backoff in pollList.
 */
private const val MAX_CHECK_MS = 900000L
/**
 * Lists not scheduled or refreshed for 30 minutes are dropped from activeLists by sweepStaleLists.
 */
private const val STALE_LIST_MS = 1800000L
private const val PERIODIC_CHECK_MS = 5000L
private const val RECENT_POLL_MS = 60000L
private const val CHANGE_DEBOUNCE_MS = 3000L
private const val FETCH_TIMEOUT_MS = 180000L
/**
 * A list with more than this many snapshot items counts as heavy; exactly 1000 does not.
 */
private const val HEAVY_LIST_THRESHOLD = 1000

class LiveSyncEngine(
    private val syncSettings: LiveSyncState3,
    private val backgroundSync: BackgroundSyncService,
    private val sourceSyncer: TagSnapshotRepository,
    private val sourceInfos: SourceInfoRepository,
    private val tags: TrackRepository,
    internal val snapshotStore: TagSnapshotStore,
    private val writeGate: LibraryWriteGate,
    private val collectionState: CollectionState,
    private val foregroundState: AppLifecycleTracker,
    private val preferences: PreferencesRepository,
    private val clock: Clock,
    private val logger: Logger2,
    private val scope: CoroutineScope,
) {

    /**
     * Guards activeLists; it is never held across a pollList call, since Mutex is not reentrant
     * and pollList locks it itself.
     */
    private val listMutex = Mutex()
    private val activeLists = mutableMapOf<ListKey, ListActivity>()
    /**
     * Shared by runSyncPass and pollList through tryLock, so an overlapping call returns at once
     * instead of queueing.
     */
    private val pollMutex = Mutex()

    /**
     * Read and written only inside runSyncPass while pollMutex is held; suppresses re-polling a
     * list within RECENT_POLL_MS.
     */
    private val lastPolledAt = mutableMapOf<ListKey, Long>()
    /**
     * Last roaming-preference fingerprint seen per source type; the first value recorded is a
     * baseline and triggers nothing.
     */
    private val lastFingerprints = mutableMapOf<SourceType, String>()
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // collectLatest cancels the previous block when availability changes, so the three
            // loops stop when live sync turns off and restart when it turns back on.
            syncSettings.available.collectLatest { enabled ->
                if (!enabled) return@collectLatest
                coroutineScope {
                    launch { notifyChangedTags() }
                    launch { runPeriodicCheck() }
                    launch { collectIntervals() }
                }
            }
        }
    }

    fun scheduleTagPoll(tag: Tag) {
        val support = LiveSyncSupportRegistry.forType(tag.source.source.type)
        // Only sources that detect changes by polling are tracked here; others return without
        // touching activeLists.
        if (!support.usesPollingOrBrowserExtension() || support.changeDetection != LiveChangeDetection.Polling) return
        if (!syncSettings.isSourceActive(support.sourceType)) return

        scope.launch {
            val key = listKeyFor(tag)
            val now = nowMillis()
            val existing = listMutex.withLock { activeLists[key] }
            // Heaviness is computed once per list and then reused, because isLargeList may need to
            // load a snapshot.
            val heavy = existing?.heavy ?: isLargeList(tag, support)
            listMutex.withLock {
                // The entry is rebuilt even when it exists so the latest tag is kept, the list is
                // marked active now, and the backoff restarts at MIN_CHECK_MS, while heaviness and
                // lastCheckedMs carry over.
                activeLists[key] = (existing ?: ListActivity(
                    tag = tag,
                    heavy = heavy,
                    lastActiveMs = now,
                    lastCheckedMs = 0L,
                    backoffMs = MIN_CHECK_MS,
                )).copy(tag = tag, lastActiveMs = now, backoffMs = MIN_CHECK_MS)
            }
            val waitMs = if (heavy) HEAVY_CHECK_MS else MIN_CHECK_MS
            // A new entry has lastCheckedMs 0, so it polls immediately. A heavy list checked 5
            // minutes ago waits, because 300000 < 600000.
            if (now - (existing?.lastCheckedMs ?: 0L) >= waitMs) {
                pollList(key)
            }
        }
    }

    /** Runs a sync pass whenever sources or the set of active source types change, debounced. */
    internal suspend fun notifyChangedTags() {
        // Starts true so the initial emission from the one-shot flow below runs a pass.
        val pending = MutableStateFlow(true)
        merge(
            tags.observeSourceChanges().map { },
            flow { emit(Unit) },
            syncSettings.activeSources.map { },
        )
            .onEach { pending.value = true }
            .debounce(CHANGE_DEBOUNCE_MS)
            .collect {
                if (pending.compareAndSet(expect = true, update = false)) {
                    runWithRetry { runSyncPass(force = false) }
                }
            }
    }

    suspend fun sweepStaleLists() {
        if (!isSyncEnabled()) return
        val now = nowMillis()
        val dueLists = listMutex.withLock {
            // Stale entries are removed first so they are never polled in the same sweep.
            activeLists.entries.removeAll { (_, activity) ->
                now - activity.lastActiveMs > STALE_LIST_MS
            }
            // Heavy lists are never picked here; they are polled only when scheduleTagPoll runs
            // for them.
            activeLists.filterValues { activity ->
                !activity.heavy && now - activity.lastCheckedMs >= activity.backoffMs
            }.keys.toList()
        }

        // Polling happens outside listMutex because pollList takes that lock again.
        dueLists.forEach { pollList(it) }
    }

    /**
     * Syncs the lists of pushing sources whose item count differs; with [force] the counts come
     * from the source syncer instead of the background service.
     */
    suspend fun runSyncPass(force: Boolean): Boolean {
        if (!isSyncEnabled()) return false
        // Returns false without waiting when pollList or another pass holds the lock; the finally
        // block releases it on every exit, including the early return inside the loop.
        if (!pollMutex.tryLock()) return false
        try {
            val infos = collectActiveSources { isPollingEnabled(it) }

            for (info in infos) {
                val source = info.source
                // A source the background service is already syncing is left alone for this pass.
                if (backgroundSync.isSourceActive(source)) continue
                val tagCounts = (if (force) null else backgroundSync.knownTagCounts(source))
                    ?: sourceSyncer.tagCounts(source).orEmpty()
                for ((tagId, count) in tagCounts) {
                    // Rechecked per list so that leaving the foreground or deactivating the source
                    // stops a long pass partway through, returning false.
                    if (!isSyncEnabled() || !syncSettings.isSourceActive(source.type)) return false
                    val key = ListKey(source.id, tagId)
                    if (syncSettings.containsPending(key.sourceId, tagId)) continue
                    val polledAt = lastPolledAt[key]
                    // A list polled less than 60 seconds ago is skipped, for example one polled at
                    // 40 s is skipped while one polled at 61 s is fetched.
                    if (polledAt != null && nowMillis() - polledAt < RECENT_POLL_MS) continue
                    val tag = tags.getTag(tagId, source) ?: continue
                    logger.info(TAG) { describeSend(tag, info) }
                    val result = fetchSnapshotWithTimeout(tag)
                    val countMatches = sourceSyncer.countFor(source, tagId) == count
                    // A finished sync that still leaves the counts apart may be retried right away.
                    if (result != null && result !is SyncEvent.Failed && !countMatches) {
                        lastPolledAt.remove(key)
                    } else {
                        lastPolledAt[key] = nowMillis()
                    }
                    // Marks the list as checked now and resets its backoff, so the periodic sweep
                    // will not poll it again right away.
                    refreshList(tag, true)
                }
            }
            return true
        } finally {
            pollMutex.unlock()
        }
    }

    /**
     * Compares the roaming preference fingerprint of each source type with the last one seen and
     * re-syncs the affected sources when it changed.
     */
    suspend fun collectChanges() {
        val supports = LiveSyncSupportRegistry.supports.filter { it.signalPreferenceKeys.isNotEmpty() }

        for (support in supports) {
            // The NUL separator keeps values apart, so ["ab", "c"] and ["a", "bc"] give different
            // fingerprints; a key with no catalog entry or payload contributes an empty string.
            val fingerprint = support.signalPreferenceKeys.joinToString("\u0000") { getPreferenceValue(it) ?: "" }
            val hadFingerprint = lastFingerprints.containsKey(support.sourceType)
            val previous = lastFingerprints[support.sourceType]
            // The fingerprint is stored before the enabled check, so a change made while sync is
            // disabled is absorbed and never acted on later.
            lastFingerprints[support.sourceType] = fingerprint
            if (!hadFingerprint || previous == fingerprint || !isSyncEnabled()) continue

            // When the detector cannot name the changed items and returns null, the whole source
            // is synced through checkSourceNow instead of refreshing single tags.
            val changedTagIds = previous?.let { LiveChangeDetector.changedItems(support.sourceType, it, fingerprint) }
            val infos = collectActiveSources { isSameListType(support, it) }
            for (info in infos) {
                logger.info(TAG) { describeUpdate(info, changedTagIds) }
                if (changedTagIds == null) {
                    checkSourceNow(info.source)
                } else {
                    refreshTags(info.source, changedTagIds)
                }
            }
        }
    }

    private suspend fun runPeriodicCheck() {
        while (true) {
            // The delay comes before the first sweep, and runWithRetry keeps one failed sweep from
            // ending the loop.
            delay(PERIODIC_CHECK_MS)
            runWithRetry {
                sweepStaleLists()
            }
        }
    }

    private suspend fun collectIntervals() {
        // Each emission of the polling intervals is used only as a signal to recompare preference
        // fingerprints.
        preferences.pollingIntervals().collect {
            runWithRetry { collectChanges() }
        }
    }

    private fun refreshTags(source: Source, tagIds: Set<String>) {
        if (tagIds.isEmpty()) return
        // Runs in the engine scope, outside the loops started by start, and checks isSyncEnabled
        // before each tag so the rest of the set is dropped once sync is disabled.
        scope.launch {
            runWithRetry {
                for (tagId in tagIds) {
                    if (!isSyncEnabled()) return@runWithRetry
                    val tag = tags.getTag(tagId, source) ?: continue
                    fetchSnapshotWithTimeout(tag)
                    refreshList(tag, true)
                }
            }
        }
    }

    private fun isPollingEnabled(support: LiveSyncSupport): Boolean = support.pushesChanges

    private fun isSameListType(a: LiveSyncSupport, b: LiveSyncSupport): Boolean =
        a.sourceType == b.sourceType

    private suspend fun isLargeList(tag: Tag, support: LiveSyncSupport): Boolean {
        // A kind listed as heavy for the source type counts as heavy without loading a snapshot; a
        // missing snapshot counts as 0 items.
        if (tag.platformListKind in support.heavyListKinds) return true
        val snapshot = snapshotStore.fetchSnapshot(tag.source.source, tag.id)
        val count = snapshot?.items?.size ?: 0
        return count > HEAVY_LIST_THRESHOLD
    }

    private suspend fun pollList(key: ListKey) {
        if (!isSyncEnabled()) return
        val activity = listMutex.withLock { activeLists[key] } ?: return
        val source = activity.tag.source.source
        if (!syncSettings.isSourceActive(source.type) ||
            syncSettings.containsPending(key.sourceId, key.tagIdAtSource)
        ) return
        // Sources that are not active or have never synced successfully, and sources the
        // background service is syncing, are not polled.
        if (!isSourceActive(source) || backgroundSync.isSourceActive(source)) return
        if (!pollMutex.tryLock()) return
        try {
            val before = snapshotStore.fetchSnapshot(source, key.tagIdAtSource)
            fetchSnapshotWithTimeout(activity.tag)
            val after = snapshotStore.fetchSnapshot(source, key.tagIdAtSource)

            // Item ids are compared as ordered lists, so a reorder counts as a change, as does a
            // snapshot appearing or disappearing.
            val itemsChanged = before?.items?.map { it.idAtSource } !=
                    after?.items?.map { it.idAtSource }
            val nameChanged = before?.tagName != after?.tagName
            val changed = itemsChanged || nameChanged

            listMutex.withLock {
                val current = activeLists[key]
                if (current != null) {
                    // The entry is updated only if it still exists, since a sweep may have removed
                    // it during the fetch. With no change the backoff doubles, 30 s, 60, 120, 240,
                    // 480, then 900 because 960 s is capped.
                    activeLists[key] = current.copy(
                        lastCheckedMs = nowMillis(),
                        backoffMs = if (changed) MIN_CHECK_MS
                        else current.backoffMs.times(2).coerceAtMost(MAX_CHECK_MS),
                    )
                }
            }
        } finally {
            pollMutex.unlock()
        }
    }

    private suspend fun refreshList(tag: Tag, checkedNow: Boolean) {
        val support = LiveSyncSupportRegistry.forType(tag.source.source.type)
        if (support.changeDetection != LiveChangeDetection.Polling) return
        val now = nowMillis()
        val key = listKeyFor(tag)
        val existing = listMutex.withLock { activeLists[key] }
        val heavy = existing?.heavy ?: isLargeList(tag, support)
        listMutex.withLock {
            // The entry is replaced outright. The backoff resets, lastActiveMs moves to now, and
            // lastCheckedMs is kept from the old entry unless checkedNow is set.
            activeLists[key] = ListActivity(
                tag = tag,
                heavy = heavy,
                lastActiveMs = now,
                lastCheckedMs = if (checkedNow) now else existing?.lastCheckedMs ?: 0L,
                backoffMs = MIN_CHECK_MS,
            )
        }
    }

    private suspend fun checkSourceNow(source: Source) {
        if (backgroundSync.isSourceActive(source)) return
        logger.info(TAG) { describeCheck(source) }
        backgroundSync.triggerSync(source)
    }

    private suspend fun isSourceActive(source: Source): Boolean {
        val info = sourceInfos.get(source.id)
        // Requires both Active status and at least one successful sync, the same test
        // collectActiveSources applies.
        return info != null && info.status == SourceStatus.Active && info.lastSuccessfulSyncAt != null
    }

    private fun describeUpdate(info: SourceInfo, tagIds: Set<String>?): String {
        val displayName = info.source.displayName
        val scope = tagIds?.joinToString() ?: "all lists"
        return "Live sync: the browser extension updated $displayName ($scope)"
    }

    private fun describeCheck(source: Source): String {
        val displayName = source.displayName
        val scope = "all of $displayName"
        return "Live sync: checking $scope"
    }

    private fun describeSend(tag: Tag, info: SourceInfo): String {
        val tagName = tag.name
        val displayName = info.source.displayName
        return "Live sync: sending \u201c$tagName\u201d to $displayName"
    }

    private fun describeFailure(e: Exception): String {
        val message = e.message
        return "Live sync pass failed: $message"
    }

    /**
     * Runs the block once; exceptions other than cancellation are logged and swallowed, while
     * CancellationException is rethrown so cancelling the scope still stops the caller.
     */
    internal suspend fun runWithRetry(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.warn(TAG) { describeFailure(e) }
        }
    }

    /** Waits, bounded, for a running sync of [tag] and returns the latest result for its source. */
    private suspend fun fetchSnapshotWithTimeout(tag: Tag): SyncEvent? {
        val tagSource = tag.source
        val job = backgroundSync.activeJob(tag)
        return if (job == null) {
            // With no running job this returns the current state for the tag's source at once,
            // which may be null.
            backgroundSync.tagStates().value[tagSource]
        } else {
            withTimeoutOrNull(FETCH_TIMEOUT_MS) {
                val finished = coroutineScope {
                    job.join()
                    // Reports false if the job ended by cancellation; in that case the current
                    // state is returned without waiting for an entry.
                    !job.isCancelled
                }
                if (!finished) {
                    return@withTimeoutOrNull backgroundSync.tagStates().value[tagSource]
                }
                // After a normal finish this waits until the states map holds an entry for the
                // source. The outer 180-second limit also bounds this wait, and on timeout the
                // whole call yields null.
                backgroundSync.tagStates().first { it[tagSource] != null }[tagSource]
            }
        }
    }

    private fun getPreferenceValue(key: String): String? {
        val entry = RoamingPreferenceCatalog.preferences.firstOrNull { it.key == key }
        val payload = entry?.toPayload(preferences)
        return payload?.encodedValue
    }

    private fun listKeyFor(tag: Tag): ListKey =
        ListKey(tag.source.source.id, tag.id)

    private suspend fun collectActiveSources(
        filter: (LiveSyncSupport) -> Boolean,
    ): List<SourceInfo> {
        // Only the current value of the active source types is read, and only the first emission
        // of each per-type stream, so the list is a one-time snapshot.
        val supports = syncSettings.activeSources.value
            .map { LiveSyncSupportRegistry.forType(it) }
            .filter { it.usesPollingOrBrowserExtension() && filter(it) }

        val sources = mutableListOf<SourceInfo>()

        for (support in supports) {
            sources += sourceInfos.observeByType(support.sourceType).first()
        }

        // Same eligibility rule as isSourceActive: active and synced successfully at least once.
        return sources.filter { info ->
            info.status == SourceStatus.Active && info.lastSuccessfulSyncAt != null
        }
    }

    /**
     * Every condition must hold: live sync available, app in the foreground, no collection sync in
     * the write gate, and no open collection session.
     */
    private fun isSyncEnabled(): Boolean =
        syncSettings.available.value &&
                foregroundState.foreground.value &&
                !writeGate.stateView.value.collectionSyncActive &&
                collectionState.session.value == null

    private fun nowMillis(): Long = clock.now().toEpochMilliseconds()

    companion object {
    }

    /**
     * Identifies a list by the numeric source id plus the tag id as that source knows it.
     */
    private data class ListKey(val sourceId: Long, val tagIdAtSource: String)
    /**
     * Per-list polling state. backoffMs is the interval sweepStaleLists waits after lastCheckedMs,
     * and lastActiveMs drives the stale cutoff.
     */
    private data class ListActivity(
        val tag: Tag,
        val heavy: Boolean,
        val lastActiveMs: Long,
        val lastCheckedMs: Long,
        val backoffMs: Long,
    )
}
