/*
 * Manages shared playlists for the signed-in account: it decides when sharing is available, runs
 * the share, join, leave, delete and collaborative actions against the remote client and the local
 * store, and keeps local lists in sync with the server. Availability needs three things: the
 * feature flag is on, a tier is present and a signed-in user id exists. Until then `localStates`
 * is empty and no sync loop runs. `startWatchers` loads the store and then runs `runSyncLoops` for
 * each non-null account. Every change source feeds list keys into `pendingSync`, and
 * `collectPendingSync` is the one consumer that drains it.
 */
package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.api.sharedplaylist.InviteEnvironment
import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistInvitePreview
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistSummary
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.djlibrary.domain.core.DataTopic
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistException
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistPollResult
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.ServerEnvironment
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow as MutableFlow
import kotlin.text.Regex

/**
 * The flows below are started eagerly in `scope`, so their `value` can be read at once from the
 * suspend actions without collecting.
 */
class SharedPlaylistCoordinator(
    private val featureFlags: DevOptionsFlagStateSource,
    private val authSession: AuthStateService,
    private val authProfile: EntitlementManager,
    private val authSignals: AuthEventSource,
    private val analytics: AppLifecycleTracker,
    private val remoteClient: SharedPlaylistClient,
    private val joiner: SharedPlaylistSyncer,
    private val localStore: SharedPlaylistStore,
    private val tagStore: TrackRepository,
    private val inviteChecker: SharedPlaylistState2,
    private val serverEnvironment: EnvironmentManager,
    private val sourceRegistry: TopicObserver,
    private val scope: CoroutineScope,
    private val logger: Logger2,
) {
    companion object {
        /**
         * Quiet period that `watchPlaylist` waits for after a local edit, so a burst of edits
         * becomes one queued sync.
         */
        private val debounceWindow = 1500.milliseconds
        /**
         * Any emission on these topics queues every known shared list for sync.
         */
        private val syncTopics: Set<DataTopic> = setOf(DataTopic.Tracks, DataTopic.ListMembership, DataTopic.ListOrder)
        /**
         * Used as the debounce on foreground signals in `runSyncLoops`, not as a polling period.
         */
        private val pollInterval = 5.seconds
        /**
         * Wait before a list whose sync returned `Retry` is queued again.
         */
        private val retryDelay = 300.milliseconds
        /**
         * Gap between server refreshes in the periodic refresh loop.
         */
        private val staleWindow = 10.minutes
        /**
         * Tangle-sourced tags can be shared only if their id has 8 to 64 letters, digits or
         * hyphens; for example "abc" fails because it is too short.
         */
        private val shareIdPattern = Regex("^[A-Za-z0-9-]{8,64}$")
    }

    /**
     * Null unless the auth state is `SignedIn`.
     */
    private val accountUserId: StateFlow<String?> = authSession.state
        .map { (it as? AuthState.SignedIn)?.userId }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * True only when the entitlement tier is non-null and the signed-in user id is non-null.
     */
    private val signedInState: StateFlow<Boolean> = combine(
        authProfile.tier,
        authSession.state
    ) { tier, state -> tier != null && (state as? AuthState.SignedIn)?.userId != null }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Only an exact `true` enables sharing; any other flag value counts as disabled.
     */
    val sharingEnabled: StateFlow<Boolean> = featureFlags.sharedPlaylistsEnabled
        .map { it == true }
        .stateIn(scope, SharingStarted.Eagerly, false)

    // Account the shared playlists belong to, or null while sharing is unavailable.
    val activeAccountId: StateFlow<String?> = combine(
        sharingEnabled,
        accountUserId,
        signedInState
    ) { enabled, accountId, signedIn -> if (enabled && signedIn) accountId else null }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Hides every stored state while no account is active; the store itself is left untouched.
     */
    val localStates: StateFlow<Map<String, SharedPlaylistLocalState>> = combine(
        localStore.state,
        activeAccountId
    ) { byId, accountId -> if (accountId == null) emptyMap() else byId }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /**
     * Passes the syncer's change events straight through.
     */
    val events: SharedFlow<SharedListChange> = joiner.events

    /**
     * Keys of lists waiting to be pushed. Because it is a set, repeated marks of the same list
     * before the worker runs become one sync.
     */
    private val pendingSync = MutableFlow<Set<String>>(emptySet())
    /**
     * Keys whose next sync is flagged as a local change. `markPendingSync` also adds each of these
     * to `pendingSync`.
     */
    private val pendingLocal = MutableFlow<Set<String>>(emptySet())
    /**
     * One-shot guard for `startWatchers`; it is a plain var and has no synchronization.
     */
    private var started = false

    /**
     * Only the first call has any effect. `collectLatest` cancels the running loops whenever the
     * active account changes or becomes null, then starts fresh loops for the new account.
     */
    fun startWatchers() {
        if (started) return
        started = true
        scope.launch {
            localStore.loadAll()
            activeAccountId.collectLatest { accountId ->
                if (accountId != null) runSyncLoops(accountId)
            }
        }
    }

    /**
     * The local flag is set before the key is queued. The worker wakes on `pendingSync` and then
     * reads `pendingLocal`, so this order means it never sees the key without its flag.
     */
    fun markPendingSync(listKey: String, isLocal: Boolean = false) {
        if (isLocal) pendingLocal.update { it + listKey }
        pendingSync.update { it + listKey }
    }

    /**
     * A tag qualifies when it is a playlist or tag, is user-visible, and can return tracks. A
     * Tangle source also has to pass the id pattern; any other source passes that last step.
     */
    fun isShareable(tag: Tag): Boolean {
        val isTagOrPlaylist = tag.type == TagType.Playlist || tag.type == TagType.Tag
        if (!isTagOrPlaylist) return false
        if (!(tag.visibility == ListVisibility.User && tag.capabilities.canGetTracks)) return false
        return tag.source.source.type != SourceType.Tangle || shareIdPattern.matches(tag.id)
    }

    /**
     * Returns the first matching state. It is always null while sharing is unavailable, because
     * `localStates` is then empty.
     */
    fun findBoundState(tag: Tag): SharedPlaylistLocalState? {
        return localStates.value.values.find { it.isBoundTo(tag) }
    }

    /**
     * An already-shared tag is returned as it is, or switched to collaborative. This call never
     * turns collaboration off. A tag that is not shareable throws from `require` instead of
     * returning a failure.
     */
    @OptIn(ExperimentalUuidApi::class)
    suspend fun shareTag(tag: Tag, isCollaborative: Boolean): Result<SharedPlaylistLocalState> {
        val accountId = activeAccountId.value
            ?: return Result.failure(IllegalStateException("Shared playlists are not available"))
        val existing = findBoundState(tag)
        if (existing != null) {
            return if (isCollaborative && !existing.collaborative) {
                setCollaborative(existing.playlistId, true)
            } else {
                Result.success(existing)
            }
        }
        require(isShareable(tag)) { "This list cannot be shared" }
        val kind = if (tag.type == TagType.Tag) SharedListKind.TAG else SharedListKind.PLAYLIST
        val encoded = TagKeyCodec.encodeTag(tag)
        // If the codec gives no encoding, the tag's own id becomes the share id; otherwise a
        // random UUID is used.
        val shareId = if (encoded == null) tag.id else Uuid.random().toString()
        val saved = remoteClient.createSharedPlaylist(shareId, tag.name, kind, encoded, isCollaborative)
            .getOrElse { return Result.failure(it) }
        // Binds the server list to a local tag; here the result is not checked, unlike in
        // `joinPlaylist`.
        joiner.findTag(saved, accountId)
        markPendingSync(saved.id, true)
        // Falls back to a state with no members, built from the server response, if the store has
        // nothing yet.
        val local = localStore.getPlaylist(saved.id) ?: saved.toLocalState(accountId, emptyList())
        return Result.success(local)
    }

    /**
     * A mismatched invite environment fails here before any network request.
     */
    suspend fun fetchInvitePreview(shareId: String): Result<SharedPlaylistInvitePreview> {
        return checkInviteEnvironment(shareId)
            ?.let { Result.failure(it) }
            ?: remoteClient.previewSharedPlaylistInvite(shareId)
    }

    suspend fun joinPlaylist(shareId: String): Result<String> {
        val accountId = activeAccountId.value
            ?: return Result.failure(IllegalStateException("Shared playlists are not available"))
        // Same environment check as the preview, so an invite from another server environment is
        // never joined.
        checkInviteEnvironment(shareId)?.let { return Result.failure(it) }
        val playlist = remoteClient.joinSharedPlaylist(shareId)
            .getOrElse { return Result.failure(it) }
        joiner.findTag(playlist, accountId)
            ?: return Result.failure(IllegalStateException("Could not create the playlist"))
        markPendingSync(playlist.id, true)
        return Result.success(playlist.id)
    }

    /**
     * Returns null when the checker cannot tell the invite's environment, or when it matches the
     * current server; otherwise returns an error with code 0.
     */
    private fun checkInviteEnvironment(shareId: String): SharedPlaylistException? {
        val expected = inviteChecker.findEnvironment(shareId) ?: return null
        val current = when (serverEnvironment.environmentFlow.value) {
            ServerEnvironment.PROD -> InviteEnvironment.PROD
            ServerEnvironment.DEV -> InviteEnvironment.DEV
            ServerEnvironment.LOCAL -> InviteEnvironment.LOCAL
        }
        return if (expected == current) null else SharedPlaylistException(0, "wrong_environment")
    }

    /**
     * Needs an existing local state. After the remote fields are merged, name and members are
     * overwritten from the server response.
     */
    suspend fun setCollaborative(listId: String, collaborative: Boolean): Result<SharedPlaylistLocalState> {
        val existing = localStore.getPlaylist(listId)
            ?: return Result.failure(IllegalStateException("Not shared"))
        val refreshed = remoteClient.setSharedPlaylistCollaborative(listId, collaborative)
            .getOrElse { return Result.failure(it) }
        val updated = existing.withRemoteFields(refreshed)
            .copy(name = refreshed.name, members = refreshed.members)
        localStore.save(updated)
        return Result.success(updated)
    }

    /**
     * Errors that mean the list is already gone count as success, so local cleanup still happens.
     * The tag is looked up with `UNKNOWN_SOURCE` and marked for deletion, not deleted right away.
     */
    suspend fun leaveSharedPlaylist(listId: String): Result<Unit> {
        val result = remoteClient.leaveSharedPlaylist(listId)
        result.onFailure { error ->
            if (!isIgnorableError(error)) return Result.failure(error)
        }
        localStore.remove(listId)
        val tag = tagStore.getTag(listId, SharedPlaylistSyncer.UNKNOWN_SOURCE)
        if (tag != null) tagStore.markTagAsPendingDeletion(tag)
        return Result.success(Unit)
    }

    /**
     * Returns true when the tag was not shared. An owner gets the deletion's success. A member
     * leaves and always gets false, whatever the leave result.
     */
    suspend fun removeFromShared(tag: Tag): Boolean {
        val state = findBoundState(tag) ?: run { return true }
        return when (state.role) {
            SharedPlaylistRole.OWNER -> deletePlaylist(state.playlistId).isSuccess
            SharedPlaylistRole.MEMBER -> { leaveSharedPlaylist(state.playlistId); return false }
        }
    }

    /**
     * Unlike leaving, this removes only the local state and leaves the tag alone.
     */
    suspend fun deletePlaylist(listId: String): Result<Unit> {
        val result = remoteClient.stopSharedPlaylist(listId)
        result.onFailure { error ->
            if (!isIgnorableError(error)) return Result.failure(error)
        }
        localStore.remove(listId)
        return Result.success(Unit)
    }

    /**
     * Because `supervisorScope` waits for its children, this call does not return while the
     * periodic loop is active; it ends only when `collectLatest` cancels it. A failing watcher
     * does not cancel its siblings.
     */
    private suspend fun runSyncLoops(accountId: String): Job = supervisorScope {
        // Started before the initial queueing so the worker is ready to drain it.
        launchWatcher(this, "reconcile worker") { collectPendingSync() }
        // Queues every known list once so a new account session starts by pushing them all.
        for (key in localStates.value.keys) {
            markPendingSync(key)
        }
        launchWatcher(this, "local edit watcher") { watchSharedIds() }
        launchWatcher(this, "local refresh signal") {
            sourceRegistry.observe(syncTopics).collect {
                for (key in localStates.value.keys) markPendingSync(key)
            }
        }
        launchWatcher(this, "account events") {
            authSignals.events.collect { refreshAction(accountId) }
        }
        launchWatcher(this, "foreground refresh") {
            analytics.foreground.filter { it }.debounce(pollInterval).collect { refreshAction(accountId) }
        }
        launchWatcher(this, "periodic refresh") {
            while (isActive) {
                refreshAction(accountId)
                delay(staleWindow)
            }
        }
    }

    /**
     * Launches the block as a child of the given scope and returns its job.
     */
    private fun launchWatcher(scope: CoroutineScope, name: String, block: suspend () -> Unit): Job {
        return scope.launch { block() }
    }

    // Pushes queued lists to the server; runs until cancelled.
    private suspend fun collectPendingSync() {
        // Each round suspends until the queue is non-empty, then takes a snapshot of it. Keys
        // marked during the round go into the next round. Example: pending {a,b} and local {b,c}
        // give local keys {b}, so a syncs as non-local, b as local, and c stays flagged.
        while (true) {
            val keys = pendingSync.first { it.isNotEmpty() }
            pendingSync.update { it - keys }
            val localKeys = pendingLocal.value.intersect(keys)
            pendingLocal.update { it - localKeys }
            for (key in keys) {
                // Skips keys whose state was removed after they were queued.
                if (key !in localStates.value) continue
                val result = joiner.syncPlaylist(key, key in localKeys)
                if (result == SharedPlaylistSyncer.SyncOutcome.Gone) {
                    // The server no longer has the list, so only its local state is dropped.
                    reconcileOne(key)
                } else if (result == SharedPlaylistSyncer.SyncOutcome.Retry) {
                    // Launched in the class scope, so the requeue survives cancellation of the
                    // sync loops. The key comes back without the local flag.
                    scope.launch {
                        delay(retryDelay)
                        markPendingSync(key)
                    }
                }
            }
        }
    }

    /**
     * When the set of shared ids changes, every per-list watcher is cancelled and restarted for
     * the new set.
     */
    private suspend fun watchSharedIds() {
        localStates.map { it.keys }
            .distinctUntilChanged()
            .collectLatest { listIds ->
                supervisorScope {
                    for (listId in listIds) {
                        launch { watchPlaylist(listId) }
                    }
                }
            }
    }

    /**
     * A listing failure is logged and that refresh is skipped.
     */
    private suspend fun refreshAction(accountId: String) {
        val response = remoteClient.listSharedPlaylists().getOrElse { error ->
            logger.warn { describeListError(error) }
            return
        }
        refreshFromList(accountId, response.playlists)
    }

    /**
     * Works on a snapshot of local states. A list that is new on the server is created only from a
     * `Changed` poll. A changed owner reference is saved before the list is queued. A matching
     * version skips the list unless its local tag is missing. Any other version is queued. Local
     * lists that are absent from the server list are dropped, so an empty response drops them all.
     */
    private suspend fun refreshFromList(accountId: String, summaries: List<SharedPlaylistSummary>) {
        val localMap = localStates.value
        for (summary in summaries) {
            val local = localMap[summary.id]
            val ownerListRef = summary.ownerListRef
            if (local == null) {
                // Only a Changed poll result creates local state; failures and other results skip
                // this summary.
                val polled = remoteClient.getSharedPlaylist(summary.id, null).getOrNull()
                    as? SharedPlaylistPollResult.Changed ?: continue
                joiner.findTag(polled.state, accountId)
            } else if (ownerListRef != null && ownerListRef != local.ownerListRef) {
                localStore.save(local.copy(ownerListRef = ownerListRef))
            } else if (local.version == summary.version) {
                // Same version: only re-sync when the local list is missing
                if (joiner.findTagForState(local) != null) continue
            }
            markPendingSync(summary.id)
        }
        val remoteIds = summaries.map { it.id }.toSet()
        for (key in localMap.keys.filterNot { it in remoteIds }) {
            reconcileOne(key)
        }
    }

    // Queues a sync whenever the list's tracks, order or tag change locally.
    private suspend fun watchPlaylist(listId: String) {
        // If no state or tag exists, no watcher runs until the id set changes again.
        val state = localStates.value[listId] ?: return
        val tag = joiner.findTagForState(state) ?: return
        val trackFlow = tagStore.getAllTracksByTag(tag)
            .map { tracks -> tracks.map { it.trackId } }
            .distinctUntilChanged()
            .drop(1)
            .map { }
        val orderFlow = tagStore.observePlaylistOrder(tag)
            .distinctUntilChanged()
            .drop(1)
            .map { }
        val nameFlow = tagStore.observeTag(tag.id, tag.source.source)
            .map { it?.name }
            .distinctUntilChanged()
            .drop(1)
            .map { }
        // Track, order and name changes are merged and debounced, so several edits within 1.5
        // seconds queue one sync.
        merge(trackFlow, orderFlow, nameFlow)
            .debounce(debounceWindow)
            .collect {
                markPendingSync(listId)
            }
    }

    /**
     * Removes only the stored share state; the local tag is not touched.
     */
    private suspend fun reconcileOne(listId: String) {
        logger.info("SharedPlaylistCoordinator") { describeStaleShare(listId) }
        localStore.remove(listId)
    }

    private fun isIgnorableError(error: Throwable): Boolean {
        // These codes mean the list is already unavailable to this account, so leave and delete
        // treat them as done.
        return error is SharedPlaylistException && error.code in setOf("not_found", "not_member", "playlist_stopped")
    }

    private fun describeListError(error: Throwable): String = "Could not list shared playlists: ${error.message}"

    private fun describeStaleShare(listId: String): String = "Shared playlist $listId is no longer shared with this account; keeping the local copy"
}
