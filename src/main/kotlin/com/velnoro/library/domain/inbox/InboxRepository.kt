/*
 * Keeps a local view of a remote inbox of entries and follows and publishes it as one InboxState
 * that the rest of the app observes. A server snapshot, pending entry-state overrides and follow
 * overrides are stored apart, and recomputeState merges them into the published state. Most
 * mutating calls set an override first, recompute, call the client, then keep or drop the override
 * and recompute again. After each refresh, entries in state "new" are matched against the library
 * through the importer. Link and dismiss edit those match results at once, before matching runs
 * again.
 */
package com.velnoro.library.domain.inbox

import arrow.core.Either
import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.p3.api.inbox.InboxHandle
import com.velnoro.p3.api.inbox.InboxResolveRequest
import com.velnoro.p3.api.inbox.InboxResolveResponse
import com.velnoro.p3.api.inbox.InboxSnapshot
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.inbox.HttpStatusException
import com.velnoro.p3.platform.inbox.InboxClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class InboxRepository(
    internal val api: InboxClient,
    private val syncer: InboxImporter,
    private val scope: CoroutineScope,
    private val logger: Logger2,
) {

    /**
     * Any format string other than the four listed gets the "RSS" label.
     */
    companion object FeedFormatLabels {
        /** Human label for one of a feed's accepted shapes. */
        fun formatLabel(format: String): String = when (format) {
            "chorus" -> "Chorus"
            "atom" -> "Atom"
            "json_feed" -> "JSON Feed"
            "fediverse" -> "Fediverse"
            else -> "RSS"
        }
    }

    /**
     * Stays null until the first successful refresh; replaceEntry, handle updates and follow
     * updates make no change while it is null.
     */
    private val snapshot = MutableStateFlow<InboxSnapshot?>(null)
    /**
     * Maps entry id to a state that has been requested but not yet confirmed; recomputeState lays
     * it over the snapshot's entry state.
     */
    private val entryStates = MutableStateFlow<Map<String, String>>(emptyMap())

    // A null override hides the follow while it is being removed.
    private val followOverrides = MutableStateFlow<Map<String, InboxFollow?>>(emptyMap())
    private val mutableState = MutableStateFlow(InboxState())
    val state: StateFlow<InboxState> = mutableState.asStateFlow()
    /**
     * Only refresh takes this lock, so the other methods can interleave with a refresh that is in
     * progress.
     */
    private val mutex = Mutex()

    /**
     * Pairs of candidate ref and track id that were dismissed; syncMatches passes them to every
     * matchTracks call.
     */
    private val heldTimes = MutableStateFlow(emptySet<Pair<String, Long>>())

    /**
     * Returns whether the snapshot loaded; the lock keeps two refreshes from overlapping their
     * state updates.
     */
    suspend fun refresh(): Boolean = mutex.withLock {
        updateState { it.copy(loading = true) }
        val result = api.getSnapshot()
        result.onSuccess { loaded ->
            snapshot.value = loaded
            // An override is dropped once the server state equals it; for example {a -> "kept"}
            // stays while entry a is still "new" and goes once it reads "kept"; it also stays when
            // the entry is missing from the snapshot.
            entryStates.update { dismissals ->
                dismissals.filter { (id, pending) -> loaded.entries.firstOrNull { entry -> entry.id == id }?.state != pending }
            }
            // All follow overrides are discarded on any successful load, so the server's follows
            // replace the optimistic ones.
            followOverrides.value = emptyMap()
        }
        result.onFailure { error ->
            logger.warn("InboxRepository") {
                refreshFailureMessage(error)
            }
        }
        // A 401 maps to SignedOut, the "inbox_disabled" code or an IllegalStateException maps to
        // Disabled, and anything else, success included, maps to null.
        val unavailable = when (val error = result.exceptionOrNull()) {
            is HttpStatusException -> when {
                error.status == 401 -> InboxUnavailable.SignedOut
                error.code == "inbox_disabled" -> InboxUnavailable.Disabled
                else -> null
            }

            is IllegalStateException -> InboxUnavailable.Disabled
            else -> null
        }
        updateState { it.copy(unavailable = unavailable) }
        // The inbox counts as offline only when the load failed for an unclassified reason;
        // passing a non-null value here also clears loading.
        recomputeState(offline = result.isFailure && unavailable == null)
        // Matching runs again after every refresh, whether the load succeeded or failed.
        syncMatches()
        result.isSuccess
    }

    /**
     * Runs in the injected scope and throws away the Boolean result.
     */
    fun refreshInBackground() {
        scope.launch { refresh() }
    }

    /**
     * On success the override stays in place until a later refresh shows the same state; on
     * failure it is removed so the entry reverts.
     */
    suspend fun setEntryState(id: String, newState: String): Boolean {
        entryStates.update { it + (id to newState) }
        recomputeState()
        val result = api.updateEntryState(id, newState)
        result.onSuccess { updated -> replaceEntry(updated) }
        result.onFailure { error ->
            logger.warn("InboxRepository") { stateChangeFailureMessage(error) }
            entryStates.update { it - id }
        }
        recomputeState()
        return result.isSuccess
    }

    /**
     * Passing null for offline leaves both offline and loading as they were.
     */
    private fun recomputeState(offline: Boolean? = null) {
        val s = snapshot.value
        val dismissals = entryStates.value
        val follows = followOverrides.value
        updateState { state ->
            val baseFollows = s?.follows.orEmpty().mapNotNull { f -> if (follows.containsKey(f.id)) follows[f.id] else f }
            state.copy(
                loaded = s != null || state.loaded,
                loading = if (offline == null) state.loading else false,
                offline = offline ?: state.offline,
                checkedAtMs = s?.checkedAtMs,
                follows = baseFollows,
                entries = s?.entries.orEmpty().filter { !(follows[it.followId] == null && follows.containsKey(it.followId) && it.state != "kept") }.map { entry ->
                    dismissals[entry.id]?.let { entry.copy(state = it) } ?: entry
                },
                handle = s?.handle,
                handleHost = s?.handleHost,
            )
        }
    }

    /**
     * Compare-and-set loop: the transform can run more than once under contention, so it must not
     * have side effects.
     */
    private fun updateState(transform: (InboxState) -> InboxState) {
        while (true) {
            val current = mutableState.value
            if (mutableState.compareAndSet(current, transform(current))) return
        }
    }

    /**
     * Swaps in the server's copy of one entry by id; an unknown id leaves the list unchanged.
     */
    private fun replaceEntry(entry: InboxEntry) {
        while (true) {
            val current = snapshot.value ?: return
            val next = current.copy(entries = current.entries.map { existing -> if (existing.id == entry.id) entry else existing })
            if (snapshot.compareAndSet(current, next)) return
        }
    }

    /**
     * Refreshes only after a successful follow and returns the client's result as it came.
     */
    suspend fun follow(req: InboxFollowRequest): Result<InboxFollow> {
        val result = api.follow(req)
        if (result.isSuccess) {
            refresh()
        }
        return result
    }

    /**
     * Returns false without a network call when the follow is not in the snapshot. The override is
     * cleared whatever the result; on success the returned follow replaces the old one in the
     * snapshot.
     */
    suspend fun setFollowPaused(id: String, paused: Boolean): Boolean {
        val current = snapshot.value?.follows?.firstOrNull { it.id == id } ?: return false
        followOverrides.update { it + (id to current.copy(paused = paused)) }
        recomputeState()
        val result = api.updateFollow(id, paused)
        followOverrides.update { it - id }
        result.onSuccess { updated ->
            snapshot.update { loaded -> loaded?.copy(follows = loaded.follows.map { follow -> if (follow.id == id) updated else follow }) }
        }
        recomputeState()
        // A full refresh follows only a successful unpause.
        if (result.isSuccess && !paused) {
            refresh()
        }
        return result.isSuccess
    }

    /** Resolves a token the user pasted; local state is left alone. */
    suspend fun resolve(token: String, followAllHosts: Boolean, refresh: Boolean): Result<InboxResolveResponse> =
        api.resolve(InboxResolveRequest(token, followAllHosts, refresh))

    /**
     * Returns null when the entry is not in the published state or the importer returns Left; any
     * Right result is returned even when the server update then fails.
     */
    suspend fun keepEntry(id: String): List<Long>? {
        val entry = findEntryById(id) ?: return null
        val follow = snapshot.value?.follows?.firstOrNull { it.id == entry.followId }
        entryStates.update { it + (id to "kept") }
        updateState { it.copy(keeping = it.keeping + id) }
        recomputeState()
        val result = syncer.keepRelease(
            entry,
            follow?.name ?: entry.publisherName,
            follow?.pageUrl ?: follow?.address?.takeIf { it.startsWith("https://") },
            follow?.format ?: entry.format,
            follow?.artworkUrl,
        )
        // The keeping marker is cleared before the result is inspected, so it goes on both success
        // and failure.
        updateState { it.copy(keeping = it.keeping - id) }
        val kept = when (result) {
            is Either.Left -> {
                entryStates.update { it - id }
                recomputeState()
                return null
            }

            is Either.Right -> result.value
        }
        // When the server update fails, the local "kept" override stays and the kept ids are still
        // returned.
        if (api.updateEntryState(id, "kept").isFailure) {
            logger.warn("InboxRepository") { keptMessage(id) }
            recomputeState()
            return kept
        }
        // Loads the snapshot directly and not through refresh, so follow overrides and matches are
        // not reset here.
        api.getSnapshot().onSuccess { snapshot.value = it }
        recomputeState()
        return kept
    }

    fun findEntry(id: String): InboxEntry? = findEntryById(id)

    /**
     * A null override hides the follow and its entries that are not kept while the call runs;
     * failure restores them, and on success refresh clears the override.
     */
    suspend fun unfollow(id: String): Boolean {
        followOverrides.update { it + (id to null) }
        recomputeState()
        val result = api.unfollow(id)
        if (result.isFailure) {
            followOverrides.update { it - id }
            recomputeState()
            return false
        }
        refresh()
        return true
    }

    private fun stateChangeFailureMessage(error: Throwable): String = "Inbox state change failed: ${error.message}"

    private fun refreshFailureMessage(error: Throwable): String = "Inbox refresh failed: ${error.message}"

    /**
     * Checks each active follow concurrently; paused, rejected and blocked follows are skipped.
     * With none to check the result is true, and refresh always runs before the result is
     * returned.
     */
    suspend fun allFollowsActive(): Boolean = coroutineScope {
        val results = mutableState.value
            .follows
            .filter { !it.paused && it.followState != "rejected" && it.followState != "blocked" }
            .map { async { api.checkFollow(it.id).isSuccess } }
            .awaitAll()
        refresh()
        results.all { it }
    }

    private fun keptMessage(id: String): String = "Kept $id; the server will hear on retry"

    /**
     * Shows the follow as "pending" while askAgain runs; otherwise works like setFollowPaused,
     * without the refresh.
     */
    suspend fun markPending(followId: String): Boolean {
        val current = snapshot.value?.follows?.firstOrNull { it.id == followId } ?: return false
        followOverrides.update { it + (followId to current.copy(followState = "pending")) }
        recomputeState()
        val result = api.askAgain(followId)
        followOverrides.update { it - followId }
        result.onSuccess { updated ->
            snapshot.update { loaded -> loaded?.copy(follows = loaded.follows.map { follow -> if (follow.id == followId) updated else follow }) }
        }
        recomputeState()
        return result.isSuccess
    }

    /**
     * Refreshes only after a successful rejection.
     */
    suspend fun reject(followId: String): Boolean {
        val result = api.reject(followId)
        if (result.isSuccess) {
            refresh()
        }
        return result.isSuccess
    }

    /**
     * Sets the handle locally first so it shows before the refresh completes.
     */
    suspend fun requestHandle(newHandle: String): Result<InboxHandle> {
        val result = api.setHandle(newHandle)
        result.onSuccess { handle ->
            snapshot.update { current -> current?.copy(handle = handle) }
            recomputeState()
            refresh()
        }
        return result
    }

    /**
     * Clears the local handle on success, then refreshes.
     */
    suspend fun reloadHandle(): Boolean {
        val result = api.clearHandle()
        result.onSuccess {
            snapshot.update { current -> current?.copy(handle = null) }
            recomputeState()
            refresh()
        }
        return result.isSuccess
    }

    /**
     * Returns an empty list for an unknown entry and drops null ids.
     */
    suspend fun loadTimestamps(entryId: String): List<Long> {
        val entry = findEntryById(entryId) ?: return emptyList()
        return syncer.keptTrackIds(entry).filterNotNull()
    }

    /**
     * Returns the existing kept ids when the entry is kept or all yours and has at least one;
     * otherwise it keeps the entry now.
     */
    suspend fun loadTimestampsIfKept(entryId: String): List<Long>? {
        val entry = findEntryById(entryId) ?: return null
        if (entry.state == "kept" || entryId in mutableState.value.alreadyYours) {
            loadTimestamps(entryId).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return keepEntry(entryId)
    }

    /**
     * Searches the published state, so entries hidden by an unfollow override are not found.
     */
    private fun findEntryById(entryId: String): InboxEntry? = state.value.entries.find { it.id == entryId }

    /** Links a suggested library track to the publisher's copy. Returns whether the copy was added. */
    suspend fun linkCandidate(entryId: String, candidateId: String): Boolean {
        // Returns false when the entry is unknown or the candidate is not an Unsure match.
        val entry = findEntryById(entryId) ?: return false
        val suggested = mutableState.value.matches[entryId]
            ?.tracks
            ?.firstOrNull { it.ref == candidateId } as? InboxMatch.Unsure ?: return false
        // The location text is split on ", ", so "Album, Playlist" gives ["Album", "Playlist"] and
        // blank parts are dropped.
        val where = suggested.compare.library.where.split(", ").filter { it.isNotBlank() }
        updateMatch(entryId) { match -> withLinked(candidateId, suggested, where, match) }
        val added = syncer.keepTrack(entry, candidateId, suggested.trackId)
        if (!added) {
            logger.warn("InboxRepository") { addCopyFailureMessage(suggested) }
        }
        // Rebuilds matches from scratch, replacing the link set just above with whatever
        // syncer.matchTracks now returns.
        syncMatches()
        return added
    }

    /**
     * The candidate becomes New right away; rematching is launched in the scope and not awaited.
     */
    fun dismissCandidate(entryId: String, candidateId: String) {
        val suggested = mutableState.value.matches[entryId]
            ?.tracks
            ?.firstOrNull { it.ref == candidateId } as? InboxMatch.Unsure ?: return
        // Every pair added here is passed to each later syncer.matchTracks call. Nothing in this class
        // removes one.
        heldTimes.update { it + (candidateId to suggested.trackId) }
        updateMatch(entryId) { match -> withDismissed(candidateId, match) }
        scope.launch { syncMatches() }
    }

    /**
     * alreadyYours is recomputed from the updated match; if the entry has no match, the state is
     * left unchanged.
     */
    private fun updateMatch(entryId: String, transform: (InboxEntryMatch) -> InboxEntryMatch) {
        updateState { current ->
            val updated = current.matches[entryId]?.let(transform)
            if (updated != null) {
                current.copy(
                    alreadyYours = if (updated.isAllYours) current.alreadyYours + entryId else current.alreadyYours - entryId,
                    matches = current.matches + (entryId to updated),
                )
            } else {
                current
            }
        }
    }

    /** Matches new entries against the library and re-adds the publisher's copies of linked tracks. */
    private suspend fun syncMatches() {
        // Matching runs on the Default dispatcher, away from the caller's context.
        withContext(Dispatchers.Default) {
            // Reads the published states, so an entry with a pending override other than "new" is
            // left out and loses its match.
            val fresh = mutableState.value.entries.filter { it.state == "new" }
            val matches = fresh.mapNotNull { entry ->
                runCatching { syncer.matchTracks(entry, heldTimes.value) }
                    .onFailure { error -> logger.warn("InboxRepository") { matchFailureMessage(entry, error) } }
                    .getOrNull()
                    ?.let { entry.id to it }
            }.toMap()
            // Replaces the whole match map, so matches for entries no longer fresh are dropped.
            updateState { it.copy(alreadyYours = matches.filterValues { match -> match.isAllYours }.keys, matches = matches) }
            for ((entryId, match) in matches) {
                // first cannot fail because every key comes from fresh.
                val entry = fresh.first { it.id == entryId }
                for (linked in match.yours) {
                    // A failure to add one copy is ignored, and the loop moves on to the next
                    // track.
                    runCatching { syncer.keepTrack(entry, linked.ref, linked.trackId) }
                }
            }
        }
    }

    private fun matchFailureMessage(entry: InboxEntry, error: Throwable): String = "Couldn't match ${entry.id}: ${error.message}"

    /**
     * The candidate whose ref equals candidateId becomes a Yours match that carries the
     * suggestion's track id and locations; other candidates pass through unchanged.
     */
    private fun withLinked(candidateId: String, suggested: InboxMatch.Unsure, where: List<String>, match: InboxEntryMatch): InboxEntryMatch =
        match.copy(
            match.tracks.map { candidate ->
                if (candidate.ref == candidateId) {
                    InboxMatch.Yours(candidateId, candidate.title, suggested.trackId, where)
                } else {
                    candidate
                }
            },
        )

    private fun addCopyFailureMessage(suggested: InboxMatch.Unsure): String =
        "Couldn't add the publisher's copy to track ${suggested.trackId}"

    /**
     * The matching candidate goes back to New with its ref and title; other candidates are
     * untouched.
     */
    private fun withDismissed(candidateId: String, match: InboxEntryMatch): InboxEntryMatch =
        match.copy(
            match.tracks.map { candidate ->
                if (candidate.ref == candidateId) InboxMatch.New(candidateId, candidate.title) else candidate
            },
        )
}
