/*
 * Moves the preferences listed in the platform's syncedKeys between a local repository and sync
 * payloads, and can wipe them together with the stored grant.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.data.sync.PreferenceSyncPayload
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.p3.domain.PreferencesRepository

class RoamingPreferenceSync(
    val platform: KeychainPlatform,
    val localSecret: (PreferencesRepository) -> Map<String, String>?,
    val connected: (PreferencesRepository) -> Boolean,
    val holdThroughKeychain: (PreferencesRepository, Map<String, String>?) -> Unit,
    val access: (PreferencesRepository) -> Pair<String, Long>?,
    private val clearGrant: (PreferencesRepository) -> Unit,
) {
    /**
     * Keys with no payload, or only a blank one, are left out, so the result can be shorter than
     * syncedKeys.
     */
    fun buildPayloads(repo: PreferencesRepository): List<PreferenceSyncPayload> =
        platform.syncedKeys
            .mapNotNull { key -> RoamingPreferenceCatalog.findPayload(key, repo)?.takeIf { !RoamingPreferenceCatalog.isBlankPayload(it) } }

    fun applyPayloads(repo: PreferencesRepository, payloads: List<PreferenceSyncPayload>) {
        // Payloads for keys outside syncedKeys are ignored, so an incoming list cannot change
        // other preferences.
        payloads
            .filter { it.key in platform.syncedKeys }
            .forEach { RoamingPreferenceCatalog.applyPayload(repo, it) }
    }

    fun clearRoamedPreferences(repo: PreferencesRepository) {
        clearGrant(repo)
        platform.syncedKeys.forEach { RoamingPreferenceCatalog.clearPreference(repo, it) }
    }
}
