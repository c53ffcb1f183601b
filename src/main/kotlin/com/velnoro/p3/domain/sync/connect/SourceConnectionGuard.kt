package com.velnoro.p3.domain.sync.connect

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decides what to do when you connect a source account that already has local
 * data — and when you connect a *different* account than the one data came from.
 *
 * It only asks when there's a conflict: local data exists and either the
 * account differs from the stored one or, when the accounts can't be compared,
 * fewer than a fifth of the local tracks appear in the incoming list.
 * Otherwise the connect just proceeds silently.
 *
 * A [Mutex] runs exactly one check→choice cycle at a time, so concurrent
 * connect attempts never overlap.
 *
 * The choices:
 *  - [ConnectionChoice.Merge]          → record the stored tag snapshots of the
 *    existing source, then drop them from the store.
 *  - [ConnectionChoice.ReplaceCurrent] → mark the source type as replaced
 *    (see [releaseType]).
 *  - [ConnectionChoice.Connect]        → just proceed.
 *  - [ConnectionChoice.Cancel]         → connect nothing.
 */
class SourceConnectionGuard(
    private val preferences: PreferencesRepository,
    private val sourceRepository: SourceRepository,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val trackFetcher: TagSnapshotStore,
    private val snapshotRecorder: TrackRepository,
    private val logger: Logger2,
) {
    private val mutex = Mutex()
    private val currentState = MutableStateFlow<ConnectionStatus?>(null)
    private var pendingChoice: CompletableDeferred<ConnectionChoice>? = null

    /** Source types marked by a ReplaceCurrent choice, until [releaseType] takes them. */
    private val wiped = MutableStateFlow<Set<SourceType>>(emptySet())

    /** SSOT for the (single) pending conflict prompt. null = no prompt. */
    val state: StateFlow<ConnectionStatus?> = currentState.asStateFlow()

    /**
     * Looks up the connecting account with [lookup], then runs [connect]. A
     * failed lookup is logged and answers [ConnectionChoice.Connect].
     */
    suspend fun connectWithLookup(
        type: SourceType,
        lookup: suspend () -> ConnectedUser,
    ): ConnectionChoice {
        val user = try {
            lookup()
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of being logged and turned into a
            // Connect.
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(
                tag = TAG,
                msg = "Couldn't look up the ${type.name} account before connecting",
                throwable = e,
            )
            // A failed lookup skips the conflict check and stores no credentials, since no account
            // was learned.
            return ConnectionChoice.Connect
        }
        return connect(ConnectionRequest(type, user))
    }

    /**
     * Runs the connect flow for [request]. Suspends until the user resolves the
     * prompt if there's a conflict (it may return immediately when there's none).
     * New credentials are stored here, after the conflict check has read the
     * previously-stored ones. Cancel stores and applies nothing.
     */
    suspend fun connect(request: ConnectionRequest): ConnectionChoice = mutex.withLock {
        val status = buildStatus(request)
        // No conflict means Connect without showing any prompt.
        val choice = if (status == null) ConnectionChoice.Connect else awaitChoice(status)
        logger.info(TAG) { "${request.type.name} connect: $choice" }
        // Cancel returns before anything is stored or applied, so the stored account stays the old
        // one.
        if (choice == ConnectionChoice.Cancel) return@withLock choice

        // This must stay after buildStatus, which compares against the previously stored account.
        // Storing first would make the prior and incoming accounts always match.
        storeCredentials(request.type, request.user)
        applyChoice(request.type, choice)
        choice
    }

    /** Called by the UI. Wakes [connect] with the user's [choice]. */
    fun resolveChoice(choice: ConnectionChoice) {
        // If no prompt is pending, the choice is dropped. A second choice for the same prompt is
        // ignored because a deferred completes only once.
        pendingChoice?.complete(choice)
    }

    /**
     * True if [type] was marked by a ReplaceCurrent choice. Read-and-clear: only
     * the first caller after the mark sees true.
     */
    fun releaseType(type: SourceType): Boolean {
        // Compare-and-set retry: if two callers race for the same mark, only the one whose update
        // lands sees true.
        while (true) {
            val current = wiped.value
            if (type !in current) return false
            if (wiped.compareAndSet(current, current - type)) return true
        }
    }

    private suspend fun awaitChoice(status: ConnectionStatus): ConnectionChoice {
        val deferred = CompletableDeferred<ConnectionChoice>()
        // Only one prompt can exist at a time because connect holds the mutex for the whole cycle.
        pendingChoice = deferred
        currentState.value = status
        try {
            return deferred.await()
        } finally {
            pendingChoice = null
            currentState.value = null
        }
    }

    // --- Detection ---------------------------------------------------------

    /**
     * Returns a [ConnectionStatus] if there's local data that conflicts with this
     * connect, else null (no prompt → proceed).
     */
    private suspend fun buildStatus(request: ConnectionRequest): ConnectionStatus? {
        val source = findSource(request.type) ?: return null
        val type = request.type.toEntity()
        val trackCount = sourceTrackDao.countTracksBySourceAndInstance(type, source.id)
        val tagCount = tagDao.countUserVisibleTagsBySourceAndInstance(type, source.id)
        // With no tracks and no user-visible tags, there is nothing to lose, so there is no
        // conflict.
        if (trackCount == 0 && tagCount == 0) return null

        val prior = credentialsFor(request.type)
        // When the accounts can't be compared, the track overlap decides; if
        // that can't tell either, it's not a conflict.
        val differs = accountsDiffer(prior, request.user)
            ?: isMostlyDuplicate(source, request)
            ?: return null
        if (!differs) return null

        return ConnectionStatus(
            type = request.type,
            priorAccountName = prior.name,
            newAccountName = request.user.name,
            trackCount = trackCount,
            tagCount = tagCount,
            incomingTrackCount = request.existingIds?.size,
            label = request.label,
        )
    }

    private suspend fun findSource(type: SourceType): Source? =
        sourceRepository.getByTypeIncludingDisabled(type).firstOrNull()?.source

    /**
     * Whether two accounts are definitely different (true), definitely the same
     * (false), or unknowable from the data we have (null).
     *
     * Both identifiers present → they decide. Otherwise the names settle it, if
     * both sides have one, compared case-insensitively.
     */
    private fun accountsDiffer(
        prior: ConnectedUser,
        incoming: ConnectedUser,
    ): Boolean? {
        val priorId = normalize(prior.id)
        val incomingId = normalize(incoming.id)
        // When both ids are known they decide alone: a deliberate id mismatch
        // is a different account even if the display names happen to match.
        if (priorId != null && incomingId != null) return priorId != incomingId

        val priorName = normalize(prior.name)
        val incomingName = normalize(incoming.name)
        if (priorName != null && incomingName != null) {
            // Names only settle it when both sides have one. "DJ Foo" and "dj foo" count as the
            // same account.
            return !priorName.equals(incomingName, ignoreCase = true)
        }
        return null
    }

    /**
     * True when fewer than a fifth of the tracks we already have for this
     * source appear in the freshly fetched list. No fetched list, or fewer than
     * [MIN_OVERLAP_GUARD] local tracks, answers null (not enough to be certain).
     */
    private suspend fun isMostlyDuplicate(
        source: Source,
        request: ConnectionRequest,
    ): Boolean? {
        val incoming = request.existingIds ?: return null
        // Converted to a set, so duplicate ids count once toward the overlap ratio.
        val prior = sourceTrackDao.getIdsAtSourceBySourceId(source.id).toSet()
        // For example, 19 local tracks answers null whatever the overlap.
        if (prior.size < MIN_OVERLAP_GUARD) return null
        val sharedCount = prior.count { it in incoming }
        // For example, with 50 local tracks the cut-off is 10: 9 shared gives true (treated as a
        // different account), and 10 shared gives false.
        return sharedCount < prior.size * 0.2
    }

    private fun credentialsFor(type: SourceType): ConnectedUser = when (type) {
        SourceType.Spotify -> ConnectedUser(preferences.getAccountId(type), preferences.getSpotifyUserName())
        SourceType.Tidal -> ConnectedUser(preferences.getTidalUserId(), preferences.getTidalUserName())
        SourceType.YouTube -> ConnectedUser(preferences.getAccountId(type), preferences.getYouTubeUserName())
        SourceType.Soundcloud -> ConnectedUser(preferences.getAccountId(type), preferences.getSoundcloudUserName())
        // For Discogs we compare+store the username in the id slot (see below).
        SourceType.Discogs -> preferences.getDiscogsUserName().let { ConnectedUser(it, it) }
        SourceType.Rekordbox -> ConnectedUser(preferences.getAccountId(type), null)
        else -> ConnectedUser(null, null)
    }

    /** Stores the connected account. A blank side never clears what's stored. */
    private fun storeCredentials(type: SourceType, user: ConnectedUser) {
        val id = normalize(user.id)
        val name = normalize(user.name)
        when (type) {
            SourceType.Spotify -> {
                id?.let { preferences.setAccountId(type, it) }
                name?.let { preferences.setSpotifyUserName(it) }
            }
            SourceType.Tidal -> {
                id?.let { preferences.setTidalUserId(it) }
                name?.let { preferences.setTidalUserName(it) }
            }
            SourceType.YouTube -> {
                id?.let { preferences.setAccountId(type, it) }
                name?.let { preferences.setYouTubeUserName(it) }
            }
            SourceType.Soundcloud -> {
                id?.let { preferences.setAccountId(type, it) }
                name?.let { preferences.setSoundcloudUserName(it) }
            }
            // Id is preferred, and the name is the fallback, matching how credentialsFor reads the
            // username back as the id.
            SourceType.Discogs -> (id ?: name)?.let { preferences.setDiscogsUserName(it) }
            SourceType.Rekordbox -> id?.let { preferences.setAccountId(type, it) }
            else -> Unit
        }
    }

    /** Applies the non-Cancel, non-credentials side effects of the choice. */
    private suspend fun applyChoice(type: SourceType, choice: ConnectionChoice) {
        when (choice) {
            ConnectionChoice.Merge -> {
                // Record each stored tag snapshot for the source, then drop it
                // from the store.
                val source = findSource(type) ?: return
                for (tagName in trackFetcher.listTagNames(source)) {
                    // Recorded before deletion: if recording throws, the snapshot stays in the
                    // store.
                    snapshotRecorder.recordSnapshotForCollectionSync(source, tagName, deleted = false)
                    trackFetcher.deleteSnapshot(source, tagName)
                }
            }
            ConnectionChoice.ReplaceCurrent -> {
                // Only mark the type; [releaseType] hands the mark to its reader.
                wiped.update { it + type }
            }
            ConnectionChoice.Connect, ConnectionChoice.Cancel -> Unit
        }
    }

    /** Trims and blank-checks: a whitespace identifier is no identifier. */
    private fun normalize(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    private companion object {
        const val TAG = "SourceConnectionGuard"

        /** Below this many prior tracks the overlap check says nothing. */
        const val MIN_OVERLAP_GUARD = 20
    }
}
