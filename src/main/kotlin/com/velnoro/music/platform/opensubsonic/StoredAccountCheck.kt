/*
 * Answers whether the stored JSON account list holds an account for the given server URL and
 * username, decoding the preference directly rather than going through the account store.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Ignores unknown keys, so stored records carrying extra fields still decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * A missing, blank or unreadable preference all mean the same thing: no stored
 * account.
 */
fun hasStoredAccount(
    repository: PreferencesRepository,
    subsonic: Source.OpenSubsonic,
): Boolean {
    val stored = repository.openSubsonicAccountsJson()?.takeIf { it.isNotBlank() } ?: return false
    val credential = OpenSubsonicAccount.makeKey(
        serverUrl = subsonic.serverUrl,
        username = subsonic.username,
    )
    // A decode failure becomes an empty list, so the result is false.
    return runCatching {
        json.decodeFromString(
            ListSerializer(OpenSubsonicAccount.serializer()),
            stored,
        )
    }.getOrDefault(emptyList())
        .any { it.key == credential }
}
