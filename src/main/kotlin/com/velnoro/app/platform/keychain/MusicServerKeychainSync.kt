package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainDepositRequest
import com.velnoro.p3.api.keychain.KeychainGrantDto
import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.opensubsonic.OpenSubsonicAccount
import com.velnoro.music.platform.opensubsonic.OpenSubsonicAccountStore
import kotlinx.serialization.json.Json

/**
 * Roams music server sign-ins through the vault's [KeychainPlatform.MusicServers]
 * grant. Each saved server travels as a JSON blob of its roamed account, keyed by
 * [OpenSubsonicAccount.key]; a sign-out is deposited as the literal `"removed"`.
 *
 * [MusicServerKeychainState] keeps the servers linked with the vault and the
 * local changes not yet confirmed written to it.
 */
class MusicServerKeychainSync(
    private val keychainApiClient: KeychainApiClient,
    private val accountStore: OpenSubsonicAccountStore,
    preferencesRepository: PreferencesRepository,
    private val logger: Logger2,
) {
    private val state = MusicServerKeychainState(preferencesRepository)

    /** Version of the grant last applied by this sync. */
    private var lastGrantVersion: Long? = null

    /** Local changes not yet confirmed written to the vault. */
    fun hasPendingChanges(): Boolean = state.pendingChanges().isNotEmpty()

    /**
     * Reconciles local roaming accounts with the vault grant.
     *
     * @return keys of accounts imported from the vault.
     */
    suspend fun syncGrant(grant: KeychainGrantDto?): Set<String> {
        // Local changes are written before anything is read, so the fetched grant already holds
        // them.
        val wrote = pushLocalChanges()
        // With no grant and nothing written, every linked server not pending is dropped and all
        // unlinked local accounts are offered for adoption.
        if (grant == null && !wrote) {
            forgetAccounts(remoteKeys = emptySet())
            adoptAccounts(remote = emptyMap())
            return emptySet()
        }
        // Local accounts that are neither linked nor pending still need adopting, so they force a
        // fetch even when the grant is unchanged.
        val hasUnlinkedAccounts = accountStore.refreshAccounts().any {
            it.key !in state.linkedServers() && it.key !in state.pendingChanges()
        }
        // Skip the fetch when nothing changed locally and the active grant is the one applied last.
        if (!wrote && !hasUnlinkedAccounts && grant?.grantVersion == lastGrantVersion && grant?.status == "active") {
            return emptySet()
        }
        // Any fetch outcome other than Secret or NotConnected leaves local state untouched; NotConnected
        // merges as an empty vault.
        val remote = when (val fetch = keychainApiClient.fetch(KeychainPlatform.MusicServers)) {
            is KeychainTokenState.Secret -> {
                lastGrantVersion = fetch.grantVersion
                fetch.secret
            }
            KeychainTokenState.NotConnected -> emptyMap()
            else -> return emptySet()
        }
        // Merging first links the imported keys, so adoptAccounts does not deposit them back.
        val imported = mergeRemote(remote)
        adoptAccounts(remote)
        return imported
    }

    /** Removes the linked servers' accounts and clears the local keychain state. */
    fun reset() {
        // Unlinked local accounts are kept.
        accountStore.removeAccountsByCredential(state.linkedServers())
        state.clearPreference()
        lastGrantVersion = null
    }

    /** Writes pending real changes; returns true only when the grant is confirmed. */
    private suspend fun pushLocalChanges(): Boolean {
        val pending = state.pendingChanges()
        if (pending.isEmpty()) return false
        val payload = buildMap {
            for ((key, change) in pending) {
                // A sign-out, or a sign-in whose account is no longer stored, is sent as
                // REMOVED_MARKER.
                val account = accountStore.findAccountByKey(key)
                    ?.takeIf { change == KeychainLocalState.Change.SignIn }
                put(key, account?.roamed()?.let { serializeAccount(it) } ?: REMOVED_MARKER)
            }
        }
        return when (keychainApiClient.depositGrant(KeychainPlatform.MusicServers, KeychainDepositRequest(MODE_FRESH, payload))) {
            is KeychainGrantState.Stored -> {
                // Only the snapshot that was sent is confirmed; changes queued during the deposit
                // stay pending.
                pending.forEach { (key, change) -> state.confirmChange(key, change) }
                true
            }
            else -> false
        }
    }

    /**
     * Deposits the local accounts that neither [remote], the pending changes nor
     * the linked servers know as one `adopt` batch. Once stored they become
     * linked; a disconnected grant removes them locally; otherwise nothing
     * changes and the next sync tries again.
     */
    private suspend fun adoptAccounts(remote: Map<String, String>) {
        val pending = state.pendingChanges()
        val adopted = accountStore.refreshAccounts().filter {
            it.key !in remote && it.key !in pending && it.key !in state.linkedServers()
        }
        if (adopted.isEmpty()) return
        val payload = adopted.associate { it.key to serializeAccount(it.roamed()) }
        when (keychainApiClient.depositGrant(
            KeychainPlatform.MusicServers,
            KeychainDepositRequest(MODE_ADOPT, payload),
        )) {
            is KeychainGrantState.Stored -> {
                state.addLinked(payload.keys)
                // The grant changed: don't skip the next fetch.
                lastGrantVersion = null
            }
            // The adopted accounts are removed locally.
            KeychainGrantState.Disconnected -> {
                accountStore.removeAccountsByCredential(payload.keys)
            }
            KeychainGrantState.Invalid,
            KeychainGrantState.Failed -> Unit
        }
    }

    /** Applies the fetched remote accounts over the local sign-ins; returns imported keys. */
    private fun mergeRemote(serialized: Map<String, String>): Set<String> {
        val pending = state.pendingChanges()
        // Pending keys are skipped so an unconfirmed local change wins. A blob that fails to
        // decode, or whose decoded key differs from its map key, is dropped, so forgetAccounts
        // below removes a linked account with that key.
        val remote = serialized
            .filterKeys { it !in pending }
            .filter { (_, blob) -> blob != REMOVED_MARKER }
            .mapNotNull { (key, blob) -> deserializeAccount(blob)?.takeIf { it.key == key } }
        val imported = accountStore.replaceAccounts(remote)
        state.addLinked(remote.map { it.key })
        forgetAccounts(remoteKeys = remote.map { it.key }.toSet())
        // Local accounts whose server the grant marks removed are dropped as well.
        val tombstoned = serialized
            .filterValues { it == REMOVED_MARKER }
            .keys
            .minus(pending.keys)
        // Tombstones also remove local accounts that were never linked.
        val removedRemotely = accountStore.refreshAccounts()
            .map { account -> account.key }
            .filter { it in tombstoned }
            .toSet()
        if (removedRemotely.isNotEmpty()) {
            logger.info(TAG) { "${removedRemotely.size} music server sign-in(s) were disconnected on another device" }
            accountStore.removeAccountsByCredential(removedRemotely)
            state.removeLinked(removedRemotely)
        }
        return imported
    }

    /** Removes the linked servers that are neither in [remoteKeys] nor pending locally. */
    private fun forgetAccounts(remoteKeys: Set<String>) {
        val observed = state.linkedServers()
        // Pending keys are kept so a sign-in not yet written is not deleted.
        val stale = (observed - remoteKeys) - state.pendingChanges().keys
        if (stale.isEmpty()) return
        accountStore.removeAccountsByCredential(stale)
        state.removeLinked(stale)
    }

    private fun serializeAccount(account: OpenSubsonicAccount): String =
        json.encodeToString(OpenSubsonicAccount.serializer(), account)

    private fun deserializeAccount(blob: String): OpenSubsonicAccount? =
        runCatching {
            json.decodeFromString(OpenSubsonicAccount.serializer(), blob)
        }.onFailure { throwable ->
            logger.warn(TAG) { "A roamed music server sign-in is unreadable: ${throwable::class.simpleName}" }
        }.getOrNull()

    private companion object {
        private const val TAG = "MusicServerKeychainSync"
        private const val MODE_FRESH = "fresh"
        private const val MODE_ADOPT = "adopt"
        private const val REMOVED_MARKER = "removed"

        private val json = Json {
            // Blobs carrying fields that OpenSubsonicAccount lacks still decode.
            ignoreUnknownKeys = true
            // Keep the wire blob minimal: default values are not written.
            encodeDefaults = false
        }
    }
}
