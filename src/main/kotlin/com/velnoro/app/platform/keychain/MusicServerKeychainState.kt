/*
 * Tracks keychain sign-in state for each server base URL, kept as one JSON string in the
 * preferences repository. Every change goes through updateState. It parses the stored string,
 * applies a transform, and writes back the re-encoded result, or null when both the pending and
 * linked collections are empty. Pending entries record a sign-in or sign-out that is still
 * waiting; confirmChange settles a matching entry into the linked set. A missing, blank or
 * undecodable stored string reads as an empty state.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.app.platform.keychain.KeychainLocalState.Change
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal class MusicServerKeychainState(private val preferences: PreferencesRepository) {

    fun pendingChanges(): Map<String, Change> = loadState().pending

    fun linkedServers(): Set<String> = loadState().linked

    fun markSignIn(serverBaseUrl: String) {
        // Marking a server again replaces its earlier pending change, because adding a pair to a
        // map overwrites that key.
        updateState { it.copy(pending = it.pending + (serverBaseUrl to Change.SignIn)) }
    }

    fun markSignOut(serverBaseUrl: String) {
        updateState { it.copy(pending = it.pending + (serverBaseUrl to Change.SignOut)) }
    }

    // Applies the pending change only if it matches the given one; returns whether it did.
    fun confirmChange(serverBaseUrl: String, change: Change): Boolean {
        var confirmed = false
        updateState { stored ->
            confirmed = stored.pending[serverBaseUrl] == change
            // On a mismatch, such as a pending SignOut when SignIn is confirmed, the transform
            // returns the stored state unchanged and the method reports false.
            if (!confirmed) return@updateState stored
            stored.copy(
                pending = stored.pending - serverBaseUrl,
                linked = if (change == Change.SignIn) stored.linked + serverBaseUrl
                else stored.linked - serverBaseUrl,
            )
        }
        return confirmed
    }

    fun addLinked(serverBaseUrls: Collection<String>) {
        if (serverBaseUrls.isEmpty()) return
        updateState { it.copy(linked = it.linked + serverBaseUrls) }
    }

    fun removeLinked(serverBaseUrls: Collection<String>) {
        if (serverBaseUrls.isEmpty()) return
        updateState { it.copy(linked = it.linked - serverBaseUrls.toSet()) }
    }

    fun clearPreference() {
        preferences.updateKeychainState { null }
    }

    private fun loadState(): Stored = parseState(preferences.keychainState())

    private fun updateState(transform: (Stored) -> Stored) {
        preferences.updateKeychainState { current ->
            val stored = transform(parseState(current))
            serializeState(stored)
        }
    }

    private fun parseState(raw: String?): Stored {
        val value = raw?.takeIf(String::isNotBlank) ?: return Stored()
        // Any decoding failure falls back to an empty state instead of throwing.
        return runCatching {
            json.decodeFromString(Stored.serializer(), value)
        }.getOrNull() ?: Stored()
    }

    // An empty state is stored as null so the preference is removed.
    private fun serializeState(stored: Stored): String? {
        return if (stored.pending.isEmpty() && stored.linked.isEmpty()) {
            null
        } else {
            json.encodeToString(Stored.serializer(), stored)
        }
    }

    @Serializable
    private data class Stored(
        val pending: Map<String, Change> = emptyMap(),
        val linked: Set<String> = emptySet(),
    )

    private companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }
}
