package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsPreferencesRepository(
    private val settings: Settings,
) : PreferencesRepository {

    override var bandcampAutoDownloadDevice: String?
        get() = settings.getStringOrNull("bandcamp.autoDownloadDevice")
        set(value) {
            if (value == null) settings.remove("bandcamp.autoDownloadDevice")
            else settings.putString("bandcamp.autoDownloadDevice", value)
            publishChange("bandcamp.autoDownloadDevice")
        }

    override var downloadsFolder: String?
        get() = settings.getStringOrNull("downloads.folder")
        set(value) {
            if (value == null) settings.remove("downloads.folder")
            else settings.putString("downloads.folder", value)
        }

    private val bandcampSubsonicAccountState = MutableStateFlow<SubsonicCredentials?>(null)
    override var bandcampSubsonicAccount: SubsonicCredentials?
        get() {
            // All three fields must be stored for an account to exist.
            val username = settings.getStringOrNull("bandcamp.subsonic.username") ?: return null
            val salt = settings.getStringOrNull("bandcamp.subsonic.salt") ?: return null
            val token = settings.getStringOrNull("bandcamp.subsonic.token") ?: return null
            return SubsonicCredentials(username, salt, token)
        }
        set(value) {
            // A null account clears all three keys. The getter needs all three to build
            // credentials.
            if (value?.username == null) {
                settings.remove("bandcamp.subsonic.username")
            } else {
                settings.putString("bandcamp.subsonic.username", value.username)
            }
            if (value?.salt == null) {
                settings.remove("bandcamp.subsonic.salt")
            } else {
                settings.putString("bandcamp.subsonic.salt", value.salt)
            }
            if (value?.token == null) {
                settings.remove("bandcamp.subsonic.token")
            } else {
                settings.putString("bandcamp.subsonic.token", value.token)
            }
            // Publish the same value that was just persisted.
            bandcampSubsonicAccountState.value = value
            syncIfRoamingEnabled("bandcamp.subsonic")
        }

    val bandcampSubsonicAccountFlow: StateFlow<SubsonicCredentials?>
        get() = bandcampSubsonicAccountState.asStateFlow()

    // OpenSubsonic: the whole account list as one raw string; a blank value clears it.
    override val openSubsonicAccounts: String?
        get() = settings.getStringOrNull("opensubsonic.accounts")

    override fun setOpenSubsonicAccounts(json: String?) {
        // Null or blank removes the key, so the getter then returns null.
        if (json.isNullOrBlank()) settings.remove("opensubsonic.accounts")
        else settings.putString("opensubsonic.accounts", json)
    }

    override var bandcampSubsonicCollectionEnabled: Boolean
        get() = settings.getBooleanOrNull("bandcamp.subsonic_collection") ?: true
        set(value) {
            // Only false is ever stored. Absent means enabled, so turning it back on removes the
            // key instead of writing true.
            if (value) settings.remove("bandcamp.subsonic_collection") else settings.putBoolean("bandcamp.subsonic_collection", false)
        }

    // Backup blobs are loaded lazily. Each update drops blank values, writes the
    // result back to the Settings store and bumps the change counter.
    private val _pendingChanges: MutableStateFlow<String?> by lazy {
        // Settings is read on first access, not at construction.
        MutableStateFlow(settings.getStringOrNull("keychain.pendingChanges"))
    }
    override var pendingChanges: String?
        get() = _pendingChanges.value
        set(value) {
            updatePendingChanges { value }
        }
    override fun updatePendingChanges(transform: (String?) -> String?) {
        // The transform runs inside update, so it sees the latest value and may be retried if
        // another writer races it. A blank result is stored as null.
        _pendingChanges.update { current ->
            transform(current)?.takeIf { it.isNotBlank() }
        }
        // Persist the value now held by the flow, after update, so Settings matches what observers
        // see.
        val value = _pendingChanges.value
        if (value == null) settings.remove("keychain.pendingChanges") else settings.putString("keychain.pendingChanges", value)
        // Bumped on every call, even when the transform leaves the value unchanged.
        changeCounter.value++
    }

    private val _musicServers: MutableStateFlow<String?> by lazy {
        MutableStateFlow(settings.getStringOrNull("keychain.musicServers"))
    }
    override fun updateMusicServers(transform: (String?) -> String?) {
        _musicServers.update { current ->
            transform(current)?.takeIf { it.isNotBlank() }
        }
        val value = _musicServers.value
        if (value == null) settings.remove("keychain.musicServers") else settings.putString("keychain.musicServers", value)
        changeCounter.value++
    }
    override val musicServers: String?
        get() = _musicServers.value

    override var linkedPlatforms: String?
        get() = settings.getStringOrNull("keychain.linkedPlatforms")
        set(value) {
            // A blank value removes the key rather than storing an empty string.
            if (value.isNullOrBlank()) settings.remove("keychain.linkedPlatforms")
            else settings.putString("keychain.linkedPlatforms", value)
        }

    // Counter bumped whenever the pending-changes or music-servers blob is written.
    private val changeCounter = MutableStateFlow(0L)

    val changeCounterFlow: StateFlow<Long>
        get() = changeCounter.asStateFlow()

    // ── Live sync ────────────────────────────────────────────────────────────
    // Which music sources live sync manages, stored as a comma-joined ID list.
    // Each set persists to Settings and publishes its StateFlow so observers
    // pick up changes.
    private val _liveSyncFileSourceIds = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * Entries are trimmed, and any that do not parse as Long are skipped, so "3, 7,x" reads as {3,
     * 7}. A missing key gives an empty set.
     */
    override fun getLiveSyncFileSourceIds(): Set<Long> = settings.getStringOrNull("live_sync.file_source_ids")
        ?.split(',')
        ?.mapNotNull { it.trim().toLongOrNull() }
        ?.toSet()
        ?: emptySet()

    override fun setLiveSyncFileSourceIds(ids: Set<Long>) {
        if (ids.isEmpty()) settings.remove("live_sync.file_source_ids")
        else settings.putString("live_sync.file_source_ids", ids.sorted().joinToString(","))
        _liveSyncFileSourceIds.value = ids
    }

    val liveSyncFileSourceIdsFlow: StateFlow<Set<Long>>
        get() = _liveSyncFileSourceIds.asStateFlow()

    // Platforms with live sync turned off on this device; absent from the set
    // means on. Stored as comma-joined names.
    private val _liveSyncOffPlatforms = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Blank entries are dropped, so "a,,b" reads as {a, b}.
     */
    override fun getLiveSyncOffPlatforms(): Set<String> = settings.getStringOrNull("live_sync.off_platforms")
        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    override fun setLiveSyncOffPlatforms(names: Set<String>) {
        if (names.isEmpty()) settings.remove("live_sync.off_platforms")
        else settings.putString("live_sync.off_platforms", names.sorted().joinToString(","))
        _liveSyncOffPlatforms.value = names
    }

    val liveSyncOffPlatformsFlow: StateFlow<Set<String>>
        get() = _liveSyncOffPlatforms.asStateFlow()

    private companion object
}
