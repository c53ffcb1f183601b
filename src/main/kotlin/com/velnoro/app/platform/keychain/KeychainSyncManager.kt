package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainDepositRequest
import com.velnoro.p3.api.keychain.KeychainGrantDto
import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthEvent
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reconciles platform connections with the keychain.
 *
 * Each sign-in is a grant; sign-out revokes it. Local changes are flushed first, then
 * the server's grant list is reconciled platform by platform.
 *
 * The grant list is fetched on every sync. A null grant list aborts the sync instead
 * of being treated as an empty grant set.
 *
 * Eligibility: [sync] acts only while signed in; once signed out it clears the roamed
 * preferences of every tracked platform.
 */
class KeychainSyncManager(
    private val apiClient: KeychainApiClient,
    private val preferences: PreferencesRepository,
    private val authStateSource: AuthStateService,
    private val authEventSource: AuthEventSource,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    /** Syncs the music server grant, when present. */
    private val musicServers: MusicServerKeychainSync?,
    /**
     * Run once per platform whose grant version changed, after a sync pass has
     * reconciled the whole grant list.
     */
    private val platformAction: suspend (KeychainPlatform) -> Unit,
) {
    private val localState = KeychainLocalState(preferences)
    private val syncMutex = Mutex()
    private var syncJob: Job? = null

    // The server's grant versions as of the last completed reconcile.
    private val lastGrantVersions = mutableMapOf<KeychainPlatform, Long>()

    /**
     * Platforms reconnected while reconciling the current grant list, flushed through
     * [platformAction] once it is complete. Built only within one sync pass, which runs
     * under [syncMutex]; never read or written outside of a pass.
     */
    private val pendingPlatforms = mutableListOf<KeychainPlatform>()

    /** Runs [sync] on sign-in state changes, connection events and pending local changes. */
    fun start() {
        // A finished or cancelled job allows start() to launch a new collector.
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            merge(
                authStateSource.state
                    .map { it is AuthState.SignedIn }
                    .distinctUntilChanged()
                    .map { Unit },
                authEventSource.events
                    .filter {
                        it is AuthEvent.Connected ||
                            it is AuthEvent.PlatformGrantChanged
                    }
                    .map { Unit },
                preferences.revisions()
                    .drop(1)
                    .filter {
                        // Only preference changes that leave something local to flush.
                        localState.changes().isNotEmpty() || musicServers?.hasPendingChanges() == true
                    }
                    .debounce(500)
                    .map { Unit },
            ).collect {
                // A failed sync is logged and collection continues, so later triggers still run.
                runCatching { sync() }.onFailure {
                    logger.errorWithThrowable("PlatformKeychainSync", it) {
                        "Keychain sync failed"
                    }
                }
            }
        }
    }

    suspend fun sync() = syncMutex.withLock {
        val auth = authStateSource.state.value
        if (auth !is AuthState.SignedIn) {
            // Any signed-out state other than SignedOut returns without touching local state.
            if (auth == AuthState.SignedOut) signOutAll()
            return@withLock
        }

        applyLocalChanges()

        // With a null grant list, local changes have already been flushed, but no platform is
        // reconciled and no action runs.
        val grants = apiClient.listGrants() ?: return@withLock
        val byPlatform = grants
            .mapNotNull { dto -> KeychainPlatform.fromWire(dto.platform)?.let { it to dto } }
            .toMap()
        val changed = localState.changes()

        for (module in KeychainRegistry.entries) {
            // A platform whose local change is still unconfirmed after applyLocalChanges is
            // skipped for this pass, so the server's grant cannot overwrite that change; the next
            // sync retries it.
            if (changed.containsKey(module.platform)) continue
            val grant = byPlatform[module.platform]
            if (grant != null) reconcileGrant(module, grant) else adoptPlatform(module)
        }
        musicServers?.let { servers ->
            if (servers.syncGrant(byPlatform[KeychainPlatform.MusicServers]).isNotEmpty()) {
                pendingPlatforms.add(KeychainPlatform.MusicServers)
            }
        }

        // Grant set reconciled: every platform this pass reconnected is now complete. Each
        // failure is recorded, never rethrown, so the remaining platforms still complete.
        val restored = pendingPlatforms.toList()
        // Copied and cleared before any action runs, so the next pass starts with an empty list.
        pendingPlatforms.clear()
        // platformAction runs while syncMutex is still held, and Mutex is not reentrant, so an
        // action that waits on sync() from inside would deadlock.
        for (platform in restored) {
            runCatching { platformAction(platform) }.onFailure {
                logger.errorWithThrowable("PlatformKeychainSync", it) {
                    "Reconnecting ${platform.displayName()} failed"
                }
            }
        }
    }

    private suspend fun applyLocalChanges() {
        for ((platform, change) in localState.changes()) {
            val module = KeychainRegistry.findEntry(platform)

            when (change) {
                KeychainLocalState.Change.SignOut -> {
                    val acknowledged = apiClient.revokeGrant(platform, lastGrantVersions[platform])
                    // The revocation is dropped only when the server acknowledged it and the
                    // change was confirmed; otherwise it stays pending and is retried next sync.
                    if (acknowledged && localState.confirmChange(platform, change)) {
                        localState.forget(platform)
                        lastGrantVersions.remove(platform)
                    }
                }

                KeychainLocalState.Change.SignIn -> {
                    val secret = module.localSecret(preferences)
                    if (secret == null) {
                        // With no local secret there is nothing to deposit, so the sign-in change
                        // is confirmed and dropped.
                        localState.confirmChange(platform, change)
                        continue
                    }
                    val request = buildDepositRequest(module, secret, "fresh")
                    val result = apiClient.depositGrant(platform, request)
                    if (result is KeychainGrantState.Stored &&
                        localState.confirmChange(platform, change)
                    ) {
                        storeGrant(module, result.grant, secret)
                    }
                }
            }
        }
    }

    /** A platform without a grant on the server: deposit the local secret, if any. */
    private suspend fun adoptPlatform(module: RoamingPreferenceSync) {
        val platform = module.platform
        // There is no server grant and the platform is disconnected here, so its roamed
        // preferences are cleared instead of deposited.
        if (platform in localState.localDisconnects()) {
            logger.info("PlatformKeychainSync") {
                "${platform.displayName()} was disconnected on another device"
            }
            removePlatform(module)
            return
        }

        val secret = module.localSecret(preferences) ?: return
        val request = buildDepositRequest(module, secret, "adopt")

        when (val result = apiClient.depositGrant(platform, request)) {
            is KeychainGrantState.Stored -> storeGrant(module, result.grant, secret)
            KeychainGrantState.Disconnected -> removePlatform(module)
            KeychainGrantState.Invalid,
            KeychainGrantState.Failed -> Unit
        }
    }

    private suspend fun reconcileGrant(module: RoamingPreferenceSync, grant: KeychainGrantDto) {
        val platform = module.platform

        // Deposit the local secret first unless the platform is disconnected locally;
        // a failed deposit ends this platform's reconcile.
        val localSecret = module.localSecret(preferences)
        if (localSecret != null && platform !in localState.localDisconnects()) {
            val request = buildDepositRequest(module, localSecret, "adopt")
            // Only Failed stops here; Stored, Rejected and Disconnected still go on to reconcile
            // against the listed grant.
            if (apiClient.depositGrant(platform, request) == KeychainGrantState.Failed) return
        }

        if (platform.isLocalOnly()) {
            // Local-only platforms keep the server identity with no secret and are never fetched
            // from the keychain.
            storeGrant(module, grant, secret = null)
            return
        }

        // A grant version already reconciled needs no keychain read.
        val seenVersion = lastGrantVersions[platform]
        // All three must hold to skip the fetch: the version was already reconciled, the module
        // reports connected, and the platform is in localDisconnects.
        val handled = seenVersion == grant.grantVersion &&
            module.connected(preferences) &&
            platform in localState.localDisconnects()
        if (handled) return

        val token = apiClient.fetch(platform)
        if (token is KeychainTokenState.Secret) {
            // The fetched token's version replaces the listed grant's version, so
            // lastGrantVersions records what was actually read.
            storeGrant(module, grant.copy(grantVersion = token.grantVersion), token.secret)
        }
    }

    /** Signed out: clears the roamed preferences of every tracked platform. */
    private fun signOutAll() {
        musicServers?.reset()
        val local = localState.localDisconnects()
        // Music servers are reset even when no platform is disconnected locally; in that case
        // pending changes are kept.
        if (local.isEmpty()) return

        // Pending changes are cleared first, so a later pass cannot replay them against platforms
        // that are being cleared.
        localState.clearChanges()

        preferences.transaction {
            for (platform in local) {
                KeychainRegistry.findEntry(platform).clearRoamedPreferences(preferences)
            }
        }

        for (platform in local) localState.forget(platform)
        lastGrantVersions.clear()
    }

    /** Clears a platform's roamed preferences and its local tracking. */
    private fun removePlatform(module: RoamingPreferenceSync) {
        preferences.transaction {
            module.clearRoamedPreferences(preferences)
        }
        localState.forget(module.platform)
        lastGrantVersions.remove(module.platform)
    }

    private fun storeGrant(
        module: RoamingPreferenceSync,
        grant: KeychainGrantDto,
        secret: Map<String, String>?,
    ) {
        preferences.transaction {
            module.applyPayloads(preferences, grant.identity)
            module.holdThroughKeychain(preferences, secret)
        }

        if (grant.status == "active") {
            // Queued only when the grant version differs from the last reconciled one.
            val restored = lastGrantVersions[module.platform]
            // A platform seen for the first time always queues. For example, if the last
            // reconciled version was 3, grant 4 queues and grant 3 does not.
            if (restored == null || restored != grant.grantVersion) {
                pendingPlatforms.add(module.platform)
            }
        }

        localState.markSynced(module.platform)
        // The version is recorded whatever the status, so a later active grant with the same
        // version will not queue.
        lastGrantVersions[module.platform] = grant.grantVersion
    }

    private fun buildDepositRequest(
        module: RoamingPreferenceSync,
        secret: Map<String, String>,
        clientStatus: String,
    ): KeychainDepositRequest {
        // The first element is the access token and the second its expiry; when grant is null,
        // both are sent as null.
        val grant = module.access(preferences)
        return KeychainDepositRequest(
            mode = clientStatus,
            secret = secret,
            identity = module.buildPayloads(preferences),
            accessToken = grant?.first,
            accessTokenExpiresAtMs = grant?.second,
        )
    }

    private companion object
}
