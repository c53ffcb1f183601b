package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.BrowserSessionDepositRequest
import com.velnoro.p3.api.keychain.BrowserSessionResponse
import com.velnoro.p3.api.keychain.DomainAllowList
import com.velnoro.domain.playback.browsersession.BrowserSessionStore
import com.velnoro.domain.playback.browsersession.CookieSink
import com.velnoro.domain.playback.browsersession.HostMatcher
import com.velnoro.domain.playback.browsersession.downgradeSameSite
import com.velnoro.domain.playback.browsersession.isIncluded
import com.velnoro.domain.playback.browsersession.toRawBrowserCookies
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Roams the saved browser sign-in through the keychain API.
 *
 * * **Deposit** — while roaming is on, its flag is set and the user is signed in, deposits the saved
 *   session's cookies when its revision differs from the one last deposited.
 * * **Restore** — while saved-site sync is on, its flag is set and the user is signed in, fetches the
 *   roamed session and plants its allowed-domain cookies when it differs from the one last planted. A
 *   missing session clears the cookies planted before; a failed fetch keeps them.
 * * **Delete** — on sign-out, or on a toggle-off after roaming was on while still signed in, the roamed
 *   session is removed from the server.
 *
 * Deposit, restore and removal are serialized behind a [Mutex], since each reads the saved session,
 * calls the server and writes local state.
 */
class BrowserSessionRoamingSync(
    private val apiClient: KeychainApiClient,
    private val sessionStore: BrowserSessionStore,
    private val featureToggles: DevOptionsFlagStateSource,
    private val authState: AuthStateService,
    private val signInEvents: AuthEventSource,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    private val roamingEnabled: Boolean,
    private val syncEnabled: Boolean,
    private val planter: CookieSink,
    private val clock: () -> Long = ::currentEpochSeconds,
) : HostMatcher {

    /** Serializes deposit, restore and removal so they never interleave. */
    private val mutex = Mutex()

    /** Revision of the saved session last deposited to the server; avoids a redundant deposit. */
    private var lastRevision: Long? = null

    /** Whether roaming was on at the last evaluation; a toggle-off after it was on arms [pendingSignOut]. */
    private var wasEnabled = false

    /** Set when roaming is toggled off after it was on (see [wasEnabled]); kept until the server
     * removal succeeds, so it is retried on later evaluations. */
    private var pendingSignOut = false

    /** Revision of the roamed session last planted from the server, so an unchanged one isn't
     * re-planted every sync; cleared when the planted session is cleared. */
    private var lastAppliedRevision: Long? = null

    /**
     * Set once an empty cookie set has been planted; until then [fetchRoamedSession] plants an empty set
     * when the flag is off or the user is signed out, even if nothing is known to be planted.
     */
    private var cleared = false

    /**
     * Starts the sync loops. No-op when both roaming and saved-site sync are off; otherwise registers the
     * sign-out hook and collects the triggers of each enabled side.
     */
    fun launchSyncJobs() {
        // Returning here also skips registering the sign-out listener.
        if (!roamingEnabled && !syncEnabled) return

        if (roamingEnabled) {
            // Remove the roamed session from the server when an account signs out.
            authState.addSignOutListener { signedOutPrincipal -> handleSignOut(signedOutPrincipal) }
            // Deposit again whenever the flag, the auth state or the saved session changes.
            scope.launch {
                // Each flow is mapped to Unit so flows of different types can merge; every
                // emission runs a full pass that reads the current values itself.
                merge(
                    featureToggles.browserExtensionEnabled.map { },
                    authState.state.map { },
                    sessionStore.observeRevision().map { },
                ).collect { syncRoamedSession() }
            }
        }

        // Fetch and plant again whenever the flag, the auth state or the sign-in events change.
        if (syncEnabled) {
            scope.launch {
                merge(
                    featureToggles.browserExtensionEnabled.map { },
                    authState.state.map { },
                    signInEvents.events.filter { it != null }.map { },
                ).collect { fetchRoamedSession() }
            }
        }
    }

    /**
     * True when saved-site sync and its flag are on and the saved session includes [host] at the
     * current time.
     */
    override fun matches(host: String): Boolean =
        syncEnabled && featureToggles.browserExtensionEnabled.value &&
            isIncluded(sessionStore.getSession(), host, clock())

    /**
     * Removes the signed-out account's roamed session from the server, when roaming is on and the flag is
     * set or a removal is pending.
     */
    private fun handleSignOut(deletedAccountId: String?) {
        // Returns when the account id is null or blank, since a null id makes the comparison true;
        // only a non-empty id reaches the server removal.
        if (!roamingEnabled || deletedAccountId?.isBlank() != false) return
        scope.launch {
            mutex.withLock {
                // With the flag off and nothing pending, roaming was never on or its removal
                // already succeeded, so the server is not called.
                if (!featureToggles.browserExtensionEnabled.value && !pendingSignOut) return@withLock
                // Reset the tracking so the next sign-in deposits again.
                wasEnabled = false
                pendingSignOut = false
                lastRevision = null
                val removed = apiClient.deleteBrowserSession(deletedAccountId)
                logger.info("BrowserSessionRoaming") { "Removed the roamed browser sign-in on sign-out: $removed" }
            }
        }
    }

    /**
     * Deposits the saved session when the toggle is on and its revision differs from the one last
     * deposited, and tracks the off-transition so a toggle-off from "on" while still signed in removes
     * the server's copy. A deposit the server does not take is not recorded, so it retries on the next
     * trigger.
     */
    suspend fun syncRoamedSession() {
        if (!roamingEnabled) return
        mutex.withLock {
            val enabled = featureToggles.browserExtensionEnabled.value
            val signedIn = authState.state.value is AuthState.SignedIn
            if (!enabled) {
                // A toggle-off after roaming was on arms the removal; it is consumed only once the
                // server removal succeeds, so it is retried on later passes while signed in.
                if (wasEnabled) pendingSignOut = true
                wasEnabled = false
                if (pendingSignOut && signedIn) {
                    val removed = apiClient.deleteBrowserSession()
                    if (removed) {
                        pendingSignOut = false
                        lastRevision = null
                        logger.info("BrowserSessionRoaming") { "Removed the roamed browser sign-in" }
                    }
                }
                return@withLock
            }
            // Turning the flag back on drops a pending removal; the next deposit replaces the
            // server's copy instead.
            wasEnabled = true
            pendingSignOut = false
            // wasEnabled stays true while signed out, so a later toggle-off still arms the
            // removal, which then waits until signed in.
            if (!signedIn) return@withLock
            val session = sessionStore.getSession()
            val revision = session.revision
            // Revision 0 is what a clear saves, so an empty store is never deposited. A null
            // lastRevision means nothing was deposited yet, so any non-zero revision goes out.
            if (revision == 0L || (lastRevision != null && revision == lastRevision)) return@withLock
            val cookies = RoamedCookieMapper.toDtos(session.cookies)
            val taken = apiClient.depositBrowserSession(BrowserSessionDepositRequest(revision = revision, cookies = cookies))
            if (taken) {
                lastRevision = revision
                logger.info("BrowserSessionRoaming") { "Roamed browser sign-in revision $revision (${cookies.size} cookies)" }
            } else {
                // Not taken: lastRevision stays as it was, so the next sync tries again.
                logger.warn("BrowserSessionRoaming") { "The server did not take browser sign-in revision $revision" }
            }
        }
    }

    /**
     * Restores the roamed session: plants it when signed in with the flag on and the server's session
     * differs from the one planted, clears the planted cookies when signed out, the flag is off or the
     * server holds none, and keeps them when the fetch fails.
     */
    suspend fun fetchRoamedSession() {
        if (!syncEnabled) return
        mutex.withLock {
            val enabled = featureToggles.browserExtensionEnabled.value
            val signedIn = authState.state.value is AuthState.SignedIn
            if (!enabled || !signedIn) {
                // Until a clear has happened, plant an empty set even if nothing is known to be planted.
                clearPlantedSession(notYetCleared = !cleared)
                return@withLock
            }
            when (val result = apiClient.getBrowserSession()) {
                // Plant this response's cookies and revision.
                is LookupResult.Found -> plantRoamedResponse(result.session)
                // No session on the server: clear what was planted.
                LookupResult.None -> clearPlantedSession(notYetCleared = true)
                // The fetch failed: keep the planted cookies.
                LookupResult.Unavailable ->
                    logger.warn("BrowserSessionRoaming") { "Could not fetch the roamed browser sign-in; keeping what is planted" }
            }
        }
    }

    private suspend fun plantRoamedResponse(response: BrowserSessionResponse) {
        val revision = response.revision
        // Re-plants when the saved revision drifted from the planted one, even if this response
        // was planted already. For example, with 7 planted, a response of 7 and a saved revision
        // of 9, the cookies are planted again and the store is set back to 7.
        val alreadyPlanted = lastAppliedRevision == revision
        val savedRevision = sessionStore.getSession().revision
        if (alreadyPlanted && savedRevision == revision) return
        val cookies = response.cookies
            .filter { DomainAllowList.isAllowedCookie(it) }
            .map { RoamedCookieMapper.toDomain(it) }
        // The planted copy gets the current time in seconds and a downgraded SameSite value; the
        // store keeps the unconverted domain cookies.
        val planted = cookies.toRawBrowserCookies(clock()).map { it.downgradeSameSite() }
        // Plant, save and record run in this order, so if planting throws, no revision is recorded
        // and the next sync retries.
        planter.plant(planted)
        // Saving with the server's revision makes the check above skip this response on the next
        // pass.
        sessionStore.saveCookies(cookies, revision)
        lastAppliedRevision = revision
        cleared = false
        logger.info("BrowserSessionRoaming") { "Planted roamed browser sign-in revision $revision (${cookies.size} cookies)" }
    }

    /**
     * Plants an empty cookie set and clears the saved session when a roamed session was planted or saved,
     * or when [notYetCleared] is set.
     */
    private suspend fun clearPlantedSession(notYetCleared: Boolean) {
        val hadRoamedSession = lastAppliedRevision != null || sessionStore.getSession().cookies.isNotEmpty()
        if (!hadRoamedSession && !notYetCleared) return
        planter.plant(emptyList())
        // Writes only when the store holds cookies or a non-zero revision, so an already-empty
        // store is not rewritten.
        if (sessionStore.getSession().cookies.isNotEmpty() || sessionStore.getSession().revision != 0L) {
            sessionStore.saveCookies(emptyList(), 0L)
        }
        lastAppliedRevision = null
        // Set so later signed-out or flag-off passes skip the empty plant when nothing was planted
        // or saved since.
        cleared = true
    }

    private companion object {
        private const val MILLIS_PER_SECOND = 1000L

        /**
         * Integer division truncates the milliseconds; for example, 12_345 ms gives 12 s.
         */
        fun currentEpochSeconds(): Long = Clock.System.now().toEpochMilliseconds() / MILLIS_PER_SECOND
    }
}
