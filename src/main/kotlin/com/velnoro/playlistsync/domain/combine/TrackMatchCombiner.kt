package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.review.CrossSourceReach
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.search.PlatformTrackFinder
import com.velnoro.platform.search.SearchOutcome
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Matches the tracks of each combined list (a link group of lists on several sources) to the other
 * sources of the group: for every track that a writable list of the group lacks, it looks for the
 * track's copy on that list's source, first in the library ([TrackSourceMatcher]), then on the
 * platform ([PlatformTrackFinder]). The per-track states ([TrackMatchState]) are kept in memory and
 * in [PendingMatchRepository], so matching resumes after a restart; [PendingMatchMaterializer]
 * turns the settled matches into platform instances of the local tracks.
 */
class TrackMatchCombiner(
    private val trackRepository: TrackRepository,
    private val trackFinder: PlatformTrackFinder,
    private val trackSourceMatcher: TrackSourceMatcher,
    private val pendingMatchReader: PendingMatchRepository,
    private val sourceRepository: SourceRepository,
    private val syncScope: CoroutineScope,
    private val observerTriggers: Flow<Long>,
    private val log: Logger2,
    private val periodicFallbackMs: Long,
) {
    /** The log that the combiner's background loops write their failures to. */
    val lifecycleLogger: Logger2 get() = log

    private val mutex = Mutex()
    private val states = ConcurrentHashMap<TrackKey, TrackMatchState>()
    private val sourceLocks = mutableMapOf<Long, Mutex>()
    private var loaded = false
    private var started = false

    /**
     * Loads the persisted states and starts the background loops: a refresh whenever the library's
     * tracks or list memberships change (and every [periodicFallbackMs]), and the purge of the
     * states of removed sources.
     */
    fun start() {
        if (started) return
        started = true
        syncScope.launch {
            ensureLoaded()
            merge(observerTriggers.map { }, ticks()).collect(RefreshCollector(this@TrackMatchCombiner))
        }
        syncScope.launch {
            sourceRepository.observeAll().collect(SourceTypeCollector(Ref.ObjectRef(), this@TrackMatchCombiner))
        }
    }

    private fun ticks(): Flow<Unit> = flow {
        while (true) {
            delay(periodicFallbackMs)
            emit(Unit)
        }
    }

    /** Runs [block] while no other write through the source [sourceId] runs. */
    suspend fun runForSource(sourceId: Long, block: suspend () -> Unit) {
        val lock = mutex.withLock { sourceLocks.getOrPut(sourceId) { Mutex() } }
        lock.withLock { block() }
    }

    /** The settled matches on the source [sourceId] of [trackIds], by track id. */
    fun getMatchesFor(sourceId: Long, trackIds: List<Long>): Map<Long, TrackMatchState> {
        val wanted = trackIds.toSet()
        return states.values
            .filter { it.key.targetSourceId == sourceId && it.key.trackId in wanted }
            .filter { it.found != null && it.status == TrackMatchStatus.Picked && !it.mergeQueued }
            .associateBy { it.key.trackId }
    }

    /** How far the copies of [trackIds] on the source [sourceId] are; tracks without a state are left out. */
    fun getCrossSourceReach(sourceId: Long, trackIds: List<Long>): Map<Long, CrossSourceReach> {
        val wanted = trackIds.toSet()
        return states.values
            .filter { it.key.targetSourceId == sourceId && it.key.trackId in wanted }
            .associate { it.key.trackId to reachOf(it.status) }
    }

    /**
     * Works out the tracks that each writable list of the group [linkGroupId] lacks, adds a waiting
     * state for each new one and looks for the copies still waiting.
     */
    suspend fun prepareGroup(linkGroupId: Long, linkGroupUuid: String?) {
        ensureLoaded()
        val tags = trackRepository.getTagsByLinkGroupId(linkGroupId)
        val trackIdsByTag = trackRepository.getTrackIdsByTags(tags)
        val trackIds = tags.flatMapTo(LinkedHashSet()) { trackIdsByTag[it].orEmpty() }
        val tracks = trackRepository.getTracksByIds(trackIds)
        val targets = TrackCombiner.buildOccurrences(
            tags = tags,
            tracks = trackIds.mapNotNull { tracks[it] },
            sourceFilter = { trackFinder.hasSourceOfType(it) },
            // A track that already has an id on the target's kind of source needs no copy.
            sourceIdFilter = { _, id -> id.isBlank() },
        )
        val added = mutex.withLock {
            targets.filter { !states.containsKey(it.key) }.map { target ->
                TrackMatchState(
                    key = target.key,
                    targetSourceType = target.targetSourceType,
                    linkGroupId = linkGroupId,
                    targetTagIdAtSource = target.targetTagIdAtSource,
                    status = TrackMatchStatus.Waiting,
                ).also { states[it.key] = it }
            }
        }
        pendingMatchReader.saveAll(added)
        log.debug(TAG) { "Group $linkGroupId (${linkGroupUuid ?: "no uuid"}): ${targets.size} copies to match, ${added.size} new" }
        searchWaiting(linkGroupId, tracks)
    }

    /** The tracks of the group [linkGroupId] with a settled match, by the source they were matched on. */
    suspend fun groupTracksBySource(linkGroupId: Long): Map<Source, List<Long>> {
        val sources = trackRepository.getTagsByLinkGroupId(linkGroupId)
            .map { it.source.source }
            .associateBy { it.id }
        return mutex.withLock {
            states.values
                .filter { it.linkGroupId == linkGroupId && it.found != null && it.status == TrackMatchStatus.Picked }
                .groupBy({ it.key.targetSourceId }, { it.key.trackId })
        }.mapNotNull { (sourceId, ids) -> sources[sourceId]?.let { it to ids } }.toMap()
    }

    /**
     * The match of [key] is attached to another local track: the two are duplicates, so the state
     * waits for their merge instead of being materialized.
     */
    suspend fun matchTrack(key: TrackKey) {
        val updated = mutex.withLock {
            states[key]?.copy(status = TrackMatchStatus.DuplicateMerged, mergeQueued = true)?.also { states[key] = it }
        } ?: return
        pendingMatchReader.save(updated)
    }

    /** Forgets the state of [key], once its match was materialized. */
    suspend fun removeMatch(key: TrackKey) {
        mutex.withLock { states.remove(key) }
        pendingMatchReader.deleteByKey(key)
    }

    /** Forgets the states of the removed source [sourceId] (of [type]). */
    suspend fun purgeSource(sourceId: Long, type: SourceType) {
        val removed = mutex.withLock {
            val keys = states.keys.filter { it.targetSourceId == sourceId }
            keys.forEach { states.remove(it) }
            keys.size
        }
        pendingMatchReader.deleteBySource(sourceId)
        log.info(TAG) { "Dropped $removed match states of removed ${type.name} source $sourceId" }
    }

    /** States waiting for a platform that is connected now are searched again. */
    suspend fun collectNotConnectedSources() {
        val reopened = mutex.withLock {
            states.values
                .filter { it.status == TrackMatchStatus.WaitingForConnection && trackFinder.isTypeEnabledForSearch(it.targetSourceType) }
                .map { it.copy(status = TrackMatchStatus.Waiting) }
                .onEach { states[it.key] = it }
        }
        pendingMatchReader.saveAll(reopened)
    }

    /** True while some state still waits for a search. */
    suspend fun needsRefresh(): Boolean {
        ensureLoaded()
        return mutex.withLock { states.values.any { it.status == TrackMatchStatus.Waiting } }
    }

    /** Searches the waiting states of every group. */
    suspend fun refreshSources() {
        val groups = mutex.withLock {
            states.values.filter { it.status == TrackMatchStatus.Waiting }.mapNotNullTo(LinkedHashSet()) { it.linkGroupId }
        }
        for (groupId in groups) {
            val trackIds = mutex.withLock { states.values.filter { it.linkGroupId == groupId }.map { it.key.trackId } }
            searchWaiting(groupId, trackRepository.getTracksByIds(trackIds))
        }
    }

    private suspend fun searchWaiting(linkGroupId: Long, tracks: Map<Long, EntangledTrack>) {
        val waiting = mutex.withLock {
            states.values.filter { it.linkGroupId == linkGroupId && it.status == TrackMatchStatus.Waiting }
        }
        for (state in waiting) {
            val track = tracks[state.key.trackId]
            val next = if (track == null) state.copy(status = TrackMatchStatus.NotInLibrary) else search(state, track)
            // A state removed or purged during the search stays gone.
            val kept = mutex.withLock { states.replace(next.key, next) != null }
            if (kept) pendingMatchReader.save(next)
        }
    }

    /** A copy in the library comes first; else the platform is searched. */
    private suspend fun search(state: TrackMatchState, track: EntangledTrack): TrackMatchState {
        val excluded = state.rejectedIds
        trackSourceMatcher.findBestMatch(track, state.targetSourceType, excluded)?.let { match ->
            return state.copy(status = TrackMatchStatus.Picked, found = match.file, confidence = match.confidence)
        }
        return when (val outcome = trackFinder.searchTrack(track, state.targetSourceType)) {
            is SearchOutcome.Found -> {
                val confidence = (outcome.score * 100).toInt()
                when {
                    outcome.track.idAtSource in excluded -> state.copy(status = TrackMatchStatus.NotFound, queries = outcome.queries)
                    // A weak match waits for the user to check it.
                    confidence < SURE_CONFIDENCE && !outcome.fromIdMap -> state.copy(
                        status = TrackMatchStatus.Possible, found = outcome.track, confidence = confidence,
                        fromIdMap = outcome.fromIdMap, queries = outcome.queries,
                    )
                    else -> state.copy(
                        status = TrackMatchStatus.Picked, found = outcome.track, confidence = confidence,
                        fromIdMap = outcome.fromIdMap, queries = outcome.queries,
                    )
                }
            }
            is SearchOutcome.NotFound -> state.copy(status = TrackMatchStatus.NotFound, queries = outcome.queries)
            SearchOutcome.NotConnected -> state.copy(status = TrackMatchStatus.WaitingForConnection)
            SearchOutcome.CantSearch -> state.copy(status = TrackMatchStatus.NotOnPlatform)
            SearchOutcome.NotSearchable -> state.copy(status = TrackMatchStatus.NotFound)
            is SearchOutcome.Failed -> state.copy(
                status = TrackMatchStatus.Failed, queries = outcome.queries, failureReason = outcome.reason,
            )
        }
    }

    private suspend fun ensureLoaded() {
        if (loaded) return
        val stored = pendingMatchReader.loadAll()
        mutex.withLock {
            if (loaded) return
            stored.forEach { states.putIfAbsent(it.key, it) }
            loaded = true
        }
    }

    private fun reachOf(status: TrackMatchStatus): CrossSourceReach = when (status) {
        TrackMatchStatus.Picked, TrackMatchStatus.DuplicateMerged -> CrossSourceReach.Ready
        TrackMatchStatus.Waiting, TrackMatchStatus.WaitingForConnection -> CrossSourceReach.Looking
        TrackMatchStatus.Possible -> CrossSourceReach.NeedsCheck
        TrackMatchStatus.NotFound, TrackMatchStatus.NotOnPlatform, TrackMatchStatus.NotInLibrary,
        TrackMatchStatus.Failed -> CrossSourceReach.Unavailable
    }

    private companion object {
        const val TAG = "CombineTrackMatching"

        /** Matches scored at least this (of 100) are taken without asking. */
        const val SURE_CONFIDENCE = 80
    }
}
