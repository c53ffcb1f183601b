package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Local keychain bookkeeping: sign-ins and sign-outs not yet written to the keychain
 * (`pendingChanges`) and the platforms whose grant this device holds (`linkedPlatforms`).
 * A platform that roams through the keychain keeps [MARKER] in place of its refresh token.
 */
class KeychainLocalState(private val preferences: PreferencesRepository) {

    @Serializable
    enum class Change { SignIn, SignOut }

    /** Pending local changes, by platform; unknown platforms in the stored JSON are skipped. */
    fun changes(): Map<KeychainPlatform, Change> =
        readPending().mapNotNull { (wire, change) -> KeychainPlatform.fromWire(wire)?.let { it to change } }.toMap()

    /** Platforms whose keychain grant this device has taken over. */
    fun localDisconnects(): Set<KeychainPlatform> =
        preferences.linkedPlatforms.orEmpty().split(',')
            .mapNotNull { it.trim().takeIf(String::isNotEmpty)?.let(KeychainPlatform::fromWire) }
            .toSet()

    /** A sign-in on this device: its secret is deposited on the next sync. */
    fun markSignIn(platform: KeychainPlatform) = setChange(platform, Change.SignIn)

    /** A sign-out on this device: the keychain grant is revoked on the next sync. */
    fun markSignOut(platform: KeychainPlatform) = setChange(platform, Change.SignOut)

    fun markDirectSignIn(platform: KeychainPlatform) = markSignIn(platform)
    fun store(platform: KeychainPlatform) = markSignIn(platform)
    fun save(platform: KeychainPlatform) = markSignIn(platform)
    fun markConnected(platform: KeychainPlatform) = markSignIn(platform)
    fun clearSignedOut(platform: KeychainPlatform) = markSignIn(platform)
    fun clear(platform: KeychainPlatform) = markSignOut(platform)
    fun markSignedOut(platform: KeychainPlatform) = markSignOut(platform)
    fun markDisconnected(platform: KeychainPlatform) = markSignOut(platform)

    /** Drops the pending change only if it is still [change]; returns whether it did. */
    fun confirmChange(platform: KeychainPlatform, change: Change): Boolean {
        var confirmed = false
        preferences.updatePendingChanges { raw ->
            val pending = decode(raw)
            confirmed = pending[platform.wire] == change
            if (confirmed) encode(pending - platform.wire) else raw
        }
        return confirmed
    }

    fun clearChanges() {
        preferences.updatePendingChanges { null }
    }

    /** The platform's grant is held here now. */
    fun markSynced(platform: KeychainPlatform) {
        writeLinked(localDisconnects() + platform)
    }

    /** The platform is no longer linked with the keychain. */
    fun forget(platform: KeychainPlatform) {
        writeLinked(localDisconnects() - platform)
    }

    private fun setChange(platform: KeychainPlatform, change: Change) {
        preferences.updatePendingChanges { raw -> encode(decode(raw) + (platform.wire to change)) }
    }

    private fun readPending(): Map<String, Change> = decode(preferences.pendingChanges)

    private fun writeLinked(platforms: Set<KeychainPlatform>) {
        preferences.linkedPlatforms = platforms.sortedBy { it.sortKey() }.joinToString(",") { it.wire }
    }

    companion object {
        const val MARKER = "tangle-keychain"

        private val json = Json { ignoreUnknownKeys = true }

        /** True when [token] is the keychain marker rather than a real refresh token. */
        fun isLocalStateMarker(token: String?): Boolean = token == MARKER
        fun isKeychainToken(token: String?): Boolean = isLocalStateMarker(token)
        fun isUsable(token: String?): Boolean = isLocalStateMarker(token)
        fun isPlaceholder(token: String?): Boolean = isLocalStateMarker(token)

        private fun decode(raw: String?): Map<String, Change> {
            val value = raw?.takeIf(String::isNotBlank) ?: return emptyMap()
            return runCatching { json.decodeFromString<Map<String, Change>>(value) }.getOrDefault(emptyMap())
        }

        private fun encode(pending: Map<String, Change>): String? =
            if (pending.isEmpty()) null else json.encodeToString(pending)
    }
}
