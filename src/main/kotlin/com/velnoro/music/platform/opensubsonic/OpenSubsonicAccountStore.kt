package com.velnoro.music.platform.opensubsonic

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.keychain.MusicServerKeychainState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persists the signed-in OpenSubsonic accounts as one JSON list in [preferences]
 * and publishes them to observers through [accounts].
 *
 * [saveAccount], [removeAccount], [setRoamed], [replaceAccounts] and
 * [removeAccountsByCredential] all go through a single compare-and-swap loop
 * that one writer runs at a time, so concurrent writers never overwrite one
 * another's change.
 */
class OpenSubsonicAccountStore(
    private val preferences: PreferencesRepository,
    private val json: Json,
    private val logger: Logger2,
) {
    private val accountListSerializer = ListSerializer(OpenSubsonicAccount.serializer())

    /**
     * Read once at construction, so the first observers see what storage already holds.
     */
    private val accountsState = MutableStateFlow(loadAccounts())

    private val keychain = MusicServerKeychainState(preferences)

    /** The stored accounts, updated on every change. */
    val accounts: StateFlow<List<OpenSubsonicAccount>> = accountsState.asStateFlow()

    /** Re-reads the stored list and republishes it. */
    fun refreshAccounts(): List<OpenSubsonicAccount> = loadAccounts().also { accountsState.value = it }

    /** Finds the stored account for [subsonic], if any. */
    fun findAccount(subsonic: Source.OpenSubsonic): OpenSubsonicAccount? =
        refreshAccounts().firstOrNull { it.key == OpenSubsonicAccount.makeKey(subsonic.serverUrl, subsonic.username) }

    /** Returns the stored account for [key], if present. */
    fun findAccountByKey(key: String): OpenSubsonicAccount? =
        refreshAccounts().firstOrNull { it.key == key }

    /** Upserts [account], replacing any stored account with the same key. */
    fun saveAccount(account: OpenSubsonicAccount) {
        mutate(synchronizeKeychain = true) { accounts -> accounts.withAccount(account) }
    }

    /** Removes the stored account for [subsonic], if any. */
    fun removeAccount(subsonic: Source.OpenSubsonic) {
        val key = OpenSubsonicAccount.makeKey(subsonic.serverUrl, subsonic.username)
        mutate(synchronizeKeychain = true) { accounts -> accounts.withoutKey(key) }
    }

    /** Sets roaming for the stored personal-server account behind [subsonic]; does nothing otherwise. */
    fun setRoamed(subsonic: Source.OpenSubsonic, roamed: Boolean) {
        // findAccount reloads from storage, so roaming is set on the current stored account.
        val account = findAccount(subsonic) ?: return
        if (account.profile !is OpenSubsonicProfile.PersonalServer) return
        val updated = account.copy(ownsLibrary = roamed)
        saveAccount(account = updated)
    }

    /**
     * Admits [decrypted] as current truth: each incoming account replaces the
     * stored one with the same key, merged through [OpenSubsonicAccount.withRoamed]
     * when one is stored. Returns the keys whose auth changed.
     */
    fun replaceAccounts(decrypted: List<OpenSubsonicAccount>): Set<String> {
        // An empty input returns before touching storage, so it never clears stored accounts.
        if (decrypted.isEmpty()) return emptySet()
        // Set inside the transform. A retry overwrites it, so the result matches the attempt that
        // committed.
        var changedCredentials = emptySet<String>()
        mutate(synchronizeKeychain = false) { current ->
            val currentByKey = current.associateBy { it.key }
            val incomingByKey = decrypted.associateBy { it.key }
            val merged = incomingByKey.mapValues { (key, incoming) ->
                currentByKey[key]?.withRoamed(incoming) ?: incoming
            }
            // A key with no stored account counts as changed whenever its incoming auth is
            // non-null.
            changedCredentials = merged.filter { (key, account) -> currentByKey[key]?.auth != account.auth }.keys
            // Stored accounts absent from the input are kept in place. Merged ones go after them.
            current.filterNot { incomingByKey.containsKey(it.key) } + merged.values
        }
        return changedCredentials
    }

    /** Removes the stored accounts whose credentials are in [credentials]. */
    fun removeAccountsByCredential(credentials: Set<String>) {
        if (credentials.isEmpty()) return
        mutate(synchronizeKeychain = false) { accounts -> accounts.withoutCredentials(credentials) }
    }

    /**
     * Applies [transform] to the stored list, persists and publishes the result,
     * retrying from a freshly loaded list whenever the published list changes
     * in between (through [refreshAccounts]; writers take turns here).
     */
    @Synchronized
    private fun mutate(
        synchronizeKeychain: Boolean,
        transform: (List<OpenSubsonicAccount>) -> List<OpenSubsonicAccount>,
    ) {
        // Writes to storage before the compare-and-swap. A writer that loses the swap reloads,
        // transforms again and writes again, so the last winner's list is what stays stored. Writers
        // take turns, so the stored list a writer loads never holds another writer's uncommitted one.
        while (true) {
            val expected = accountsState.value
            // Transform from storage rather than from the published value, so another writer's
            // committed change is included.
            val before = loadAccounts()
            val after = transform(before)
            // An empty result is stored as null rather than "[]". Readers treat null and blank
            // alike.
            preferences.setOpenSubsonicAccountsJson(
                after.takeIf { it.isNotEmpty() }
                    ?.let { json.encodeToString(accountListSerializer, it) },
            )
            if (accountsState.compareAndSet(expected, after)) {
                // Keychain marks follow only a committed swap, so a retried attempt never marks
                // twice.
                if (synchronizeKeychain) synchronizeKeychain(before = before, after = after)
                return
            }
        }
    }

    /** Mirrors changed and removed accounts into the keychain state. */
    private fun synchronizeKeychain(before: List<OpenSubsonicAccount>, after: List<OpenSubsonicAccount>) {
        // Comparing roamed() per key means an added account, or one whose roamed form differs, is
        // marked as signed in.
        val before = before.associate { it.key to it.roamed() }
        val after = after.associate { it.key to it.roamed() }
        for ((key, roamedAccount) in after) {
            if (before[key] != roamedAccount) {
                keychain.markSignIn(serverBaseUrl = key)
            }
        }
        // Keys present before but gone after are marked as signed out.
        for (key in before.keys - after.keys) {
            keychain.markSignOut(serverBaseUrl = key)
        }
    }

    private fun loadAccounts(): List<OpenSubsonicAccount> {
        // Blank is handled like absent, as an empty list.
        val stored = preferences.openSubsonicAccountsJson()?.takeIf { it.isNotBlank() } ?: return emptyList()
        return runCatching { json.decodeFromString(accountListSerializer, stored) }
            .getOrElse { error ->
                logger.warn(tag = "OpenSubsonicAccounts") {
                    "Stored music server sign-ins are unreadable: ${error::class.simpleName}"
                }
                // An unreadable value reads as no accounts. The next write then replaces it.
                emptyList()
            }
    }

    /**
     * The replaced account moves to the end of the list.
     */
    private fun List<OpenSubsonicAccount>.withAccount(account: OpenSubsonicAccount): List<OpenSubsonicAccount> =
        filterNot { it.key == account.key } + account

    private fun List<OpenSubsonicAccount>.withoutKey(key: String): List<OpenSubsonicAccount> =
        filterNot { it.key == key }

    private fun List<OpenSubsonicAccount>.withoutCredentials(credentials: Set<String>): List<OpenSubsonicAccount> =
        filterNot { it.key in credentials }

    private companion object
}
