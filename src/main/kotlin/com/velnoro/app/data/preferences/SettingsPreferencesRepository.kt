/*
 * Stores the app's preferences in a key-value Settings store and exposes them through typed
 * getters and setters. Most of them read or write one key, and a null value removes that key. Sets
 * and lists are flattened into single strings joined by commas, pipes or newlines, and parsing
 * trims entries and drops blanks. Observers react through a private change counter, several
 * MutableStateFlows and a roaming push listener: publishChange bumps the counter and, unless
 * suppressed, pushes keys the catalog marks syncable, while syncIfRoamingEnabled does so only when
 * collection sync is on. Construction seeds the flows from the store, then runs two one-shot BPM
 * flag migrations.
 */
package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.russhwolf.settings.get
import com.russhwolf.settings.set
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.data.sync.SyncEntryMerger
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.BandcampSyncLists
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import com.velnoro.platform.spotify.api.AuthApiUtils
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Key for the backups folder override; a cleared override is kept as an empty string, which the
 * getter reads back as null.
 */
private const val BACKUPS_DIR_OVERRIDE_KEY = "tangle.backups.dir.override"

/**
 * Keys for the library path and one streaming account's tokens, expiry, name and code verifier; of
 * these setters only the refresh-token and display-name ones publish a change.
 */
private const val REKORDBOX_LIB_KEY = "rekordbox.library.path"
private const val SPOTIFY_ACCESS_KEY = "spotify.accessToken"
private const val SPOTIFY_REFRESH_KEY = "spotify.refreshToken"
private const val SPOTIFY_EXPIRES_KEY = "spotify.expiresAt"
private const val SPOTIFY_NAME_KEY = "spotify.displayName"
private const val SPOTIFY_VERIFIER_KEY = "spotify.codeVerifier"

/**
 * Settings-backed [PreferencesRepository].
 */
@Suppress("TooManyFunctions")
internal class SettingsPreferencesRepository(
    private val settings: Settings,
    // Roaming push hook.
    private val onRoamingValueChanged: RoamingPreferenceCatalog.PreferencePushListener,
    private val ready: Boolean,
) : PreferencesRepository {

    /**
     * Set to true once the constructor's migrations have finished; volatile so a write made on the
     * constructing thread is seen by other threads.
     */
    @Volatile private var initialized = false

    /**
     * Guards launchInit so the migrations start at most once per instance, even if that method is
     * reached again.
     */
    private val initStarted = AtomicBoolean(false)

    /**
     * Revision number bumped by publishChange and by the two keychain blob updaters, and handed
     * out through revisions() so observers know to re-read. It starts at 0 for each instance and
     * is not persisted.
     */
    private val changeCounter = MutableStateFlow(0L)

    /**
     * Holds the last credentials written through the bandcampSubsonicAccount setter, seeded from
     * the store during construction.
     */
    private val subsonicCredentialsFlow = MutableStateFlow(bandcampSubsonicAccount)

    /**
     * Read-only view of changeCounter, created on first access and reused afterwards.
     */
    private val changes by lazy { changeCounter.asStateFlow() }

    private val subsonicCredentialsUpdates by lazy { subsonicCredentialsFlow.asStateFlow() }

    /**
     * Mirror of the stored live-sync source ids, seeded by reading the store during construction
     * and changed only by the matching setter, not by clearAll or by writes made to the Settings
     * store elsewhere.
     */
    private val selectedIdsFlow = MutableStateFlow(getLiveSyncFileSourceIds())

    /**
     * Platforms with live sync switched off, seeded from the store and replaced by
     * setLiveSyncOffPlatforms.
     */
    private val selectedKeysFlow = MutableStateFlow(getLiveSyncOffPlatforms())

    /**
     * Must be declared before the init block, because the migrations it runs call
     * setAutoAnalyzeAfterSync, which writes to this flow; declared later, the flow would not exist
     * yet at that point.
     */
    private val optionEnabledFlow = MutableStateFlow(getAutoAnalyzeAfterSync())

    /**
     * Current sync-lists choice, seeded from the store and replaced by setBandcampSyncLists.
     */
    private val bandcampSyncListsFlow = MutableStateFlow(getBandcampSyncLists())

    // While set, changes only bump the counter and are not pushed to sync.
    @Volatile
    private var suppressSyncPush: Boolean = false

    // Spin lock guarding writes of the kept-separate list pairs.
    private val pairSetLock: AtomicBoolean = AtomicBoolean(false)

    /**
     * Runs after the property initializers above it, so the flows and suppressSyncPush already
     * exist when the migrations write through them; the queue further down is not created yet at
     * this point.
     */
    init {
        launchInit()
    }

    // Runs the one-shot BPM migrations once per instance.
    private fun launchInit() {
        // compareAndSet lets only the first caller through; any later call returns without
        // touching the store.
        if (!initStarted.compareAndSet(false, true)) return
        // The migrations run on the constructing thread, so construction waits for their Settings
        // reads and writes.
        runBpmMigrations()
        initialized = true
    }

    /**
     * Returns the trimmed value, with a missing or blank one read as null; this is how the empty
     * string written by the setter comes back as no override.
     */
    override fun getBackupsDirOverride(): String? =
        settings.getStringOrNull(BACKUPS_DIR_OVERRIDE_KEY)?.trim()?.takeIf { it.isNotBlank() }

    override fun setBackupsDirOverride(path: String?) {
        // Null and whitespace-only paths both normalize to the empty string, which is stored as
        // such rather than removing the key.
        val normalized = path?.trim().orEmpty()
        if (normalized.isBlank()) {
            settings.putString(BACKUPS_DIR_OVERRIDE_KEY, "")
        } else {
            settings.putString(BACKUPS_DIR_OVERRIDE_KEY, normalized)
        }
    }

    /**
     * A stored value is normalized to its directory form; a missing or blank one falls back to the
     * interface's default path.
     */
    override fun getRekordboxLibraryPath(): String? =
        settings.getStringOrNull(REKORDBOX_LIB_KEY)?.takeIf { it.isNotBlank() }?.let { normalizeDatabaseDirectory(it) }
            ?: PreferencesRepository.DEFAULT_REKORDBOX_LIB_PATH

    /**
     * Stores the directory form, so "/x/lib/master.db" is saved as "/x/lib".
     */
    override fun setRekordboxLibraryPath(path: String) {
        settings.putString(REKORDBOX_LIB_KEY, normalizeDatabaseDirectory(path))
    }

    /**
     * Builds the database file path from the library setting, which is normalized once by the
     * getter and once more here.
     */
    override fun getMasterDbPath(): String {
        // Tolerant of stored values as either a directory or the full file path.
        val base = normalizeDatabaseDirectory(getRekordboxLibraryPath() ?: PreferencesRepository.DEFAULT_REKORDBOX_LIB_PATH)
        // Accepts either form: a database file is kept, "/x/lib/" becomes "/x/lib/master.db".
        return if (base.endsWith("/master.db") || java.io.File(base).isFile) {
            // Example: a base of "/x/lib" is not a file, so it becomes "/x/lib/master.db"; a base
            // naming an existing file, such as "/x/lib/other.db", is returned unchanged.
            base
        } else {
            "${base.trimEnd('/')}/master.db"
        }
    }

    /**
     * Returns the largest Int, so this repository sets no batch limit for BPM reruns.
     */
    override fun getBpmRerunBatchSize(): Int = Int.MAX_VALUE

    override fun getSpotifyAccessToken(): String? = settings.getStringOrNull(SPOTIFY_ACCESS_KEY)

    /**
     * Null removes the key so the getter returns null again; this setter publishes nothing, unlike
     * the refresh-token setter below.
     */
    override fun setSpotifyAccessToken(value: String?) {
        if (value == null) settings.remove(SPOTIFY_ACCESS_KEY) else settings.putString(SPOTIFY_ACCESS_KEY, value)
    }

    override fun getSpotifyRefreshToken(): String? = settings.getStringOrNull(SPOTIFY_REFRESH_KEY)

    override fun setSpotifyRefreshToken(value: String?) {
        if (value == null) settings.remove(SPOTIFY_REFRESH_KEY) else settings.putString(SPOTIFY_REFRESH_KEY, value)
        // Pushed only while collection sync is on; the access token, expiry and code verifier
        // setters never publish from here.
        syncIfRoamingEnabled(SPOTIFY_REFRESH_KEY)
    }

    override fun getSpotifyExpiresAt(): Long? = settings.getLongOrNull(SPOTIFY_EXPIRES_KEY)

    override fun setSpotifyExpiresAt(value: Long?) {
        // Stored as a long so getLongOrNull reads it back; null removes it.
        if (value == null) settings.remove(SPOTIFY_EXPIRES_KEY) else settings.putLong(SPOTIFY_EXPIRES_KEY, value)
    }

    override fun getSpotifyDisplayName(): String? = settings.getStringOrNull(SPOTIFY_NAME_KEY)

    override fun setSpotifyDisplayName(value: String?) {
        if (value == null) settings.remove(SPOTIFY_NAME_KEY) else settings.putString(SPOTIFY_NAME_KEY, value)
        // Same rule as the refresh token: the value is always saved, but it is published only
        // while collection sync is on.
        syncIfRoamingEnabled(SPOTIFY_NAME_KEY)
    }

    override fun getSpotifyCodeVerifier(): String? = settings.getStringOrNull(SPOTIFY_VERIFIER_KEY)

    override fun setSpotifyCodeVerifier(verifier: String?) {
        // The code verifier is written and cleared without any change notification.
        if (verifier == null) settings.remove(SPOTIFY_VERIFIER_KEY) else settings.putString(SPOTIFY_VERIFIER_KEY, verifier)
    }

    // -------------------------------------------------------------------------
    // Apple Music
    // -------------------------------------------------------------------------

    override fun getAppleMusicUserToken(): String? =
        settings.getStringOrNull("applemusic.userToken")

    override fun setAppleMusicUserToken(value: String?) {
        // The indexed-set operator from the Settings extensions stores by the value's type, here a
        // String, matching getStringOrNull in the getter.
        if (value == null) settings.remove("applemusic.userToken") else settings["applemusic.userToken"] = value
    }

    override fun getAppleMusicUserId(): String? =
        settings.getStringOrNull("applemusic.userId")

    override fun setAppleMusicUserId(value: String?) {
        if (value == null) settings.remove("applemusic.userId") else settings["applemusic.userId"] = value
        // User id, display name and storefront publish through syncIfRoamingEnabled; the user
        // token setter above does not.
        syncIfRoamingEnabled("applemusic.userId")
    }

    override fun getAppleMusicDisplayName(): String? =
        settings.getStringOrNull("applemusic.displayName")

    override fun setAppleMusicDisplayName(value: String?) {
        if (value == null) settings.remove("applemusic.displayName") else settings["applemusic.displayName"] = value
        // Published only while collection sync is on; otherwise the new name is saved but no
        // observer is told.
        syncIfRoamingEnabled("applemusic.displayName")
    }

    override fun getAppleMusicStorefront(): String? =
        settings.getStringOrNull("applemusic.storefront")

    override fun setAppleMusicStorefront(value: String?) {
        if (value == null) settings.remove("applemusic.storefront") else settings["applemusic.storefront"] = value
        // Same pattern as the other account fields: write or remove, then publish if collection
        // sync is on.
        syncIfRoamingEnabled("applemusic.storefront")
    }

    // -------------------------------------------------------------------------
    // YouTube
    // -------------------------------------------------------------------------

    override fun getYoutubeAccessToken(): String? =
        settings.getStringOrNull("youtube.accessToken")

    override fun setYoutubeAccessToken(value: String?) {
        // The access token stays out of change notifications; only the refresh token and display
        // name of this account publish.
        if (value == null) settings.remove("youtube.accessToken") else settings["youtube.accessToken"] = value
    }

    override fun getYoutubeRefreshToken(): String? =
        settings.getStringOrNull("youtube.refreshToken")

    override fun setYoutubeRefreshToken(value: String?) {
        if (value == null) settings.remove("youtube.refreshToken") else settings["youtube.refreshToken"] = value
        // Pushed through the roaming gate, so turning collection sync off keeps it on this device.
        syncIfRoamingEnabled("youtube.refreshToken")
    }

    override fun getYoutubeExpiresAt(): Long? =
        settings.getLongOrNull("youtube.expiresAt")

    override fun setYoutubeExpiresAt(value: Long?) {
        // The indexed set with a Long value writes it as a long, matching getLongOrNull in the
        // getter.
        if (value == null) settings.remove("youtube.expiresAt") else settings["youtube.expiresAt"] = value
    }

    override fun getSoundCloudAccessToken(): String? = settings.getStringOrNull(ACCESS_TOKEN_KEY)

    override fun setSoundCloudAccessToken(value: String?) {
        if (value == null) {
            settings.remove(ACCESS_TOKEN_KEY)
        } else {
            // Plain write with no publish, like the other access tokens.
            settings.putString(ACCESS_TOKEN_KEY, value)
        }
    }

    override fun getSoundCloudRefreshToken(): String? = settings.getStringOrNull(REFRESH_TOKEN_KEY)

    override fun setSoundCloudRefreshToken(value: String?) {
        if (value == null) {
            settings.remove(REFRESH_TOKEN_KEY)
        } else {
            settings.putString(REFRESH_TOKEN_KEY, value)
        }
        // Refresh token and username of this account publish when collection sync is on; access
        // token, expiry and verifier do not.
        syncIfRoamingEnabled(REFRESH_TOKEN_KEY)
    }

    override fun getSoundCloudExpiresAt(): Long? = settings.getLongOrNull(EXPIRES_AT_KEY)

    override fun setSoundCloudExpiresAt(value: Long?) {
        if (value == null) {
            settings.remove(EXPIRES_AT_KEY)
        } else {
            // Stored as a long; null removes the key so the getter returns null.
            settings.putLong(EXPIRES_AT_KEY, value)
        }
    }

    override fun getSoundCloudUsername(): String? = settings.getStringOrNull(USERNAME_KEY)

    override fun setSoundCloudUsername(value: String?) {
        if (value == null) {
            settings.remove(USERNAME_KEY)
        } else {
            settings.putString(USERNAME_KEY, value)
        }
        // Gated on collection sync like the other account names.
        syncIfRoamingEnabled(USERNAME_KEY)
    }

    override fun getSoundCloudCodeVerifier(): String? = settings.getStringOrNull(CODE_VERIFIER_KEY)

    override fun setSoundCloudCodeVerifier(value: String?) {
        if (value == null) {
            settings.remove(CODE_VERIFIER_KEY)
        } else {
            settings.putString(CODE_VERIFIER_KEY, value)
        }
    }

    override fun getSourceAccountId(type: SourceType): String? {
        // A type with no key mapping reads as null instead of failing.
        val key = SourceKeys.getSourceKey(type) ?: return null
        return settings.getStringOrNull(key)
    }

    override fun setSourceAccountId(type: SourceType, value: String?) {
        // A type with no key is ignored: nothing is stored or synced, and getSourceAccountId returns
        // null for it.
        val key = SourceKeys.getSourceKey(type) ?: return
        if (value == null) {
            settings.remove(key)
        } else {
            settings.putString(key, value)
        }
        // The type compared here always publishes, even with collection sync off; every other type
        // publishes only through syncIfRoamingEnabled.
        if (type == SourceType.Rekordbox) {
            publishChange(key)
        } else {
            syncIfRoamingEnabled(key)
        }
    }

    override fun getYoutubeDisplayName(): String? = settings.getStringOrNull(DISPLAY_NAME_KEY)

    override fun setYoutubeDisplayName(value: String?) {
        if (value == null) {
            settings.remove(DISPLAY_NAME_KEY)
        } else {
            settings.putString(DISPLAY_NAME_KEY, value)
        }
        // The display-name key lives in the companion, unlike this account's token keys, which are
        // written as literals above.
        syncIfRoamingEnabled(DISPLAY_NAME_KEY)
    }

    override fun isOnboardingCompleted(): Boolean {
        // A missing flag reads as not completed.
        return settings.getBoolean(KEY_ONBOARDING_COMPLETED, false)
    }

    override fun setOnboardingCompleted(completed: Boolean) {
        settings.putBoolean(KEY_ONBOARDING_COMPLETED, completed)
    }

    override fun setBandcampFanId(fanId: Long?) {
        // Fan id, username, private items, download formats, preferred format and auto-download
        // device all call publishChange directly, so they bump the counter even with collection
        // sync off, and push when the catalog marks the key syncable and pushes are not
        // suppressed.
        if (fanId == null) settings.remove(KEY_BANDCAMP_FAN_ID) else settings[KEY_BANDCAMP_FAN_ID] = fanId
        publishChange(KEY_BANDCAMP_FAN_ID)
    }

    override fun setBandcampUsername(username: String?) {
        if (username == null) settings.remove(KEY_BANDCAMP_USERNAME)
        else settings[KEY_BANDCAMP_USERNAME] = username

        publishChange(KEY_BANDCAMP_USERNAME)
    }

    /**
     * The typed get operator returns null when the key is missing.
     */
    override fun getBandcampFanId(): Long? = settings[KEY_BANDCAMP_FAN_ID]

    override fun getBandcampUsername(): String? = settings[KEY_BANDCAMP_USERNAME]

    override fun setBandcampPrivateItems(items: String?) {
        if (items == null) settings.remove(KEY_BANDCAMP_PRIVATE_ITEMS)
        else settings[KEY_BANDCAMP_PRIVATE_ITEMS] = items
        // Publishes whether the items were set or cleared.
        publishChange(KEY_BANDCAMP_PRIVATE_ITEMS)
    }

    override fun getBandcampPrivateItems(): String? = settings[KEY_BANDCAMP_PRIVATE_ITEMS]

    override fun getBandcampDownloadFormats(): String? = settings[KEY_BANDCAMP_DOWNLOAD_FORMATS]

    override fun setBandcampDownloadFormats(formats: String?) {
        if (formats == null) settings.remove(KEY_BANDCAMP_DOWNLOAD_FORMATS)
        else settings[KEY_BANDCAMP_DOWNLOAD_FORMATS] = formats
        // Publishes whether the formats were set or cleared.
        publishChange(KEY_BANDCAMP_DOWNLOAD_FORMATS)
    }

    override fun getBandcampPreferredFormat(): String? = settings.getStringOrNull(KEY_BANDCAMP_PREFERRED_FORMAT)

    override fun setBandcampPreferredFormat(format: String?) {
        // Unchanged value: no write and no change notification
        if (getBandcampPreferredFormat() == format) return
        if (format == null) settings.remove(KEY_BANDCAMP_PREFERRED_FORMAT)
        else settings.putString(KEY_BANDCAMP_PREFERRED_FORMAT, format)
        // Reached only when the value differs, so calling this twice with the same format bumps
        // the counter once.
        publishChange(KEY_BANDCAMP_PREFERRED_FORMAT)
    }

    /**
     * A missing flag reads as enabled.
     */
    override fun isBandcampAudioCacheEnabled(): Boolean =
        settings.getBoolean(KEY_BANDCAMP_AUDIO_CACHE_ENABLED, true)

    override fun setBandcampAudioCacheEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_BANDCAMP_AUDIO_CACHE_ENABLED, enabled)
    }

    // A missing or non-positive stored limit falls back to the default
    override fun getBandcampAudioCacheMaxBytes(): Long =
        settings.getLongOrNull(KEY_BANDCAMP_AUDIO_CACHE_MAX_BYTES)?.takeIf { it > 0L }
            ?: 2_000_000_000L

    /**
     * Any value is stored, including 0 or negatives, which the getter then reads back as the
     * 2,000,000,000-byte default.
     */
    override fun setBandcampAudioCacheMaxBytes(bytes: Long) {
        settings.putLong(KEY_BANDCAMP_AUDIO_CACHE_MAX_BYTES, bytes)
    }

    /**
     * The getter uses the constant while the setter writes the literal; both name the same string.
     */
    override fun getBandcampAutoDownloadDevice(): String? = settings[KEY_BANDCAMP_AUTO_DOWNLOAD_DEVICE]

    override fun setBandcampAutoDownloadDevice(value: String?) {
        // Writes through the same string the getter reads via KEY_BANDCAMP_AUTO_DOWNLOAD_DEVICE.
        if (value == null) settings.remove("bandcamp.autoDownloadDevice")
        else settings.putString("bandcamp.autoDownloadDevice", value)
        publishChange("bandcamp.autoDownloadDevice")
    }

    /**
     * Plain read and write of the downloads folder; no change is published and no flow is updated.
     */
    override var downloadsFolder: String?
        get() = settings.getStringOrNull("downloads.folder")
        set(value) {
            if (value == null) settings.remove("downloads.folder")
            else settings.putString("downloads.folder", value)
        }

    override var bandcampSubsonicAccount: SubsonicCredentials?
        get() {
            // All three fields must be stored for an account to exist.
            val username = settings.getStringOrNull("bandcamp.subsonic.username") ?: return null
            val salt = settings.getStringOrNull("bandcamp.subsonic.salt") ?: return null
            val token = settings.getStringOrNull("bandcamp.subsonic.token") ?: return null
            return SubsonicCredentials(username, salt, token)
        }
        set(value) {
            // Each field is cleared when the whole value or that field is null, so writing null
            // removes all three and the getter then returns null.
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
            // The flow gets the value as passed, so observers see new credentials without another
            // store read.
            subsonicCredentialsFlow.value = value
            // Published under one combined name rather than any of the three stored keys, and only
            // while collection sync is on.
            syncIfRoamingEnabled("bandcamp.subsonic")
        }

    /**
     * Emits credentials set on this instance; its starting value is whatever the store held at
     * construction.
     */
    val bandcampSubsonicAccountFlow: StateFlow<SubsonicCredentials?>
        get() = subsonicCredentialsUpdates

    // OpenSubsonic: the whole account list as one raw string; a blank value clears it.
    override val openSubsonicAccounts: String?
        get() = settings.getStringOrNull("opensubsonic.accounts")

    override fun setOpenSubsonicAccounts(json: String?) {
        // Null, empty and whitespace-only JSON all remove the key, so the getter returns null for
        // them.
        if (json.isNullOrBlank()) settings.remove("opensubsonic.accounts")
        else settings.putString("opensubsonic.accounts", json)
    }

    override var bandcampSubsonicCollectionEnabled: Boolean
        get() = settings.getBooleanOrNull("bandcamp.subsonic_collection") ?: true
        set(value) {
            // Only false is stored; true removes the key so the getter's default of true applies,
            // and a missing key reads as enabled.
            if (value) settings.remove("bandcamp.subsonic_collection") else settings.putBoolean("bandcamp.subsonic_collection", false)
        }

    // Backup blobs are loaded lazily. Each update drops blank values, writes the
    // result back to the Settings store and bumps the change counter.
    private val _pendingChanges: MutableStateFlow<String?> by lazy {
        // Read from the store once, on first access to pendingChanges or updatePendingChanges;
        // later writes to this key made elsewhere are not seen by this copy.
        MutableStateFlow(settings.getStringOrNull("keychain.pendingChanges"))
    }
    override var pendingChanges: String?
        get() = _pendingChanges.value
        set(value) {
            // Routes through updatePendingChanges so a set value gets the same blank filtering,
            // persistence and counter bump.
            updatePendingChanges { value }
        }
    override fun updatePendingChanges(transform: (String?) -> String?) {
        // MutableStateFlow.update retries its lambda when another thread changes the value first,
        // so transform may run more than once and must not have side effects.
        _pendingChanges.update { current ->
            transform(current)?.takeIf { it.isNotBlank() }
        }
        // Re-reads the flow after the update and mirrors it to the store; null removes the key.
        // Example: a transform returning "  " leaves the flow null and the key removed.
        val value = _pendingChanges.value
        if (value == null) settings.remove("keychain.pendingChanges") else settings.putString("keychain.pendingChanges", value)
        // Bumps the counter directly instead of through publishChange, so nothing is pushed to
        // roaming sync for this blob.
        changeCounter.value++
    }

    private val _musicServers: MutableStateFlow<String?> by lazy {
        // Same lazy, blank-dropping pattern as the pending-changes blob, under its own key.
        MutableStateFlow(settings.getStringOrNull("keychain.musicServers"))
    }
    override fun updateMusicServers(transform: (String?) -> String?) {
        _musicServers.update { current ->
            transform(current)?.takeIf { it.isNotBlank() }
        }
        val value = _musicServers.value
        if (value == null) settings.remove("keychain.musicServers") else settings.putString("keychain.musicServers", value)
        // Counter bump only; like pending changes, this blob is never pushed through the roaming
        // listener.
        changeCounter.value++
    }
    /**
     * Returns the in-memory copy, loaded from the store on first access.
     */
    override val musicServers: String?
        get() = _musicServers.value

    override var linkedPlatforms: String?
        get() = settings.getStringOrNull("keychain.linkedPlatforms")
        set(value) {
            // A blank value set here removes the key, so it reads back as null.
            if (value.isNullOrBlank()) settings.remove("keychain.linkedPlatforms")
            else settings.putString("keychain.linkedPlatforms", value)
        }


    /**
     * Public observable for the change counter; revisions() returns the same flow.
     */
    val changeCounterFlow: StateFlow<Long>
        get() = changes

    // ── Live sync ────────────────────────────────────────────────────────────
    // Which music sources live sync manages, stored as a comma-joined ID list.
    // Each set persists to Settings and publishes its StateFlow so observers
    // pick up changes.
    override fun getLiveSyncFileSourceIds(): Set<Long> = settings.getStringOrNull("live_sync.file_source_ids")
        ?.split(',')
        ?.mapNotNull { it.trim().toLongOrNull() }
        ?.toSet()
        ?: emptySet()

    /**
     * The getter splits on commas, trims and skips anything that is not a number, so "3, x, 1"
     * reads as {3, 1}.
     */
    override fun setLiveSyncFileSourceIds(ids: Set<Long>) {
        // An empty set removes the key; otherwise ids are sorted before joining, so {3, 1} is
        // stored as "1,3".
        if (ids.isEmpty()) settings.remove("live_sync.file_source_ids")
        else settings.putString("live_sync.file_source_ids", ids.sorted().joinToString(","))
        // The flow receives the set as passed, so subscribers update without another store read.
        selectedIdsFlow.value = ids
    }

    /**
     * asStateFlow wraps the flow on each access; every wrapper reflects the same underlying value.
     */
    val liveSyncFileSourceIdsFlow: StateFlow<Set<Long>>
        get() = selectedIdsFlow.asStateFlow()

    // Platforms with live sync turned off on this device; absent from the set
    // means on. Stored as comma-joined names.
    override fun getLiveSyncOffPlatforms(): Set<String> = settings.getStringOrNull("live_sync.off_platforms")
        ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    /**
     * The getter trims names and drops empty entries, so " a, ,b" reads as {a, b}.
     */
    override fun setLiveSyncOffPlatforms(names: Set<String>) {
        // Sorted before joining, so {"b", "a"} is stored as "a,b"; a name containing a comma would
        // come back as two names.
        if (names.isEmpty()) settings.remove("live_sync.off_platforms")
        else settings.putString("live_sync.off_platforms", names.sorted().joinToString(","))
        selectedKeysFlow.value = names
    }

    val liveSyncOffPlatformsFlow: StateFlow<Set<String>>
        get() = selectedKeysFlow.asStateFlow()

    /**
     * A missing value falls back to the constructor flag ready.
     */
    override fun getAutoAnalyzeAfterSync(): Boolean = settings.getBooleanOrNull(KEY_AUTO_ANALYZE_AFTER_SYNC) ?: ready

    override fun setAutoAnalyzeAfterSync(value: Boolean) {
        settings.putBoolean(KEY_AUTO_ANALYZE_AFTER_SYNC, value)
        // Propagate to subscribers.
        optionEnabledFlow.value = value
    }

    /**
     * [StateFlow] that mirrors [getAutoAnalyzeAfterSync].
     */
    fun getAutoAnalyzeAfterSyncFlow(): StateFlow<Boolean> = optionEnabledFlow.asStateFlow()

    /**
     * Same fallback to ready as the auto-analyze flag.
     */
    override fun getAnalyzeEligibleOnPlay(): Boolean = settings.getBooleanOrNull(KEY_ANALYZE_ELIGIBLE_ON_PLAY) ?: ready

    /**
     * Unlike setAutoAnalyzeAfterSync, this updates no flow and publishes nothing.
     */
    override fun setAnalyzeEligibleOnPlay(value: Boolean) {
        settings.putBoolean(KEY_ANALYZE_ELIGIBLE_ON_PLAY, value)
    }

    /**
     * Matches the stored name against the enum entries; a missing or unrecognized name returns
     * BandcampSyncLists.default().
     */
    override fun getBandcampSyncLists(): BandcampSyncLists {
        val saved = settings.getStringOrNull(KEY_BANDCAMP_SYNC_LISTS)
        return BandcampSyncLists.entries.firstOrNull { it.name == saved } ?: BandcampSyncLists.default()
    }

    /**
     * Stores the enum name, updates the flow, then publishes under the name "bandcampSyncLists"
     * rather than the storage key.
     */
    override fun setBandcampSyncLists(lists: BandcampSyncLists) {
        settings.putString(KEY_BANDCAMP_SYNC_LISTS, lists.name)
        bandcampSyncListsFlow.value = lists
        publishChange("bandcampSyncLists")
    }

    fun getBandcampSyncListsFlow(): StateFlow<BandcampSyncLists> = bandcampSyncListsFlow.asStateFlow()

    /**
     * Called from launchInit during construction. Each block checks and then sets its own done
     * flag, so it runs once per store and again only after the store is cleared.
     */
    fun runBpmMigrations() {
        // Two separate one-shot keys.
        //
        // Key 1 (unified): seeds both BPM flags from the default once.
        if (!(settings.getBooleanOrNull(KEY_BPM_UNIFIED_MIGRATION_DONE) ?: false)) {
            // Goes through the setters, so the auto-analyze flow is updated along with the stored
            // flag.
            setAutoAnalyzeAfterSync(ready)
            setAnalyzeEligibleOnPlay(ready)
            settings.putBoolean(KEY_BPM_UNIFIED_MIGRATION_DONE, true)
        }

        // Key 2 (device-local): once, resets both BPM flags to false when the default is off.
        if (!(settings.getBooleanOrNull(KEY_BPM_DEVICE_LOCAL_MIGRATION_DONE) ?: false)) {
            // Example: with ready false on a store that ran the first migration while ready was
            // true, both flags go back to false; with ready true this block changes nothing.
            if (!ready) {
                setAutoAnalyzeAfterSync(false)
                setAnalyzeEligibleOnPlay(false)
            }
            // Marked done whichever way ready goes, so a later change of ready does not re-run
            // this block.
            settings.putBoolean(KEY_BPM_DEVICE_LOCAL_MIGRATION_DONE, true)
        }
    }

    /**
     * A missing flag reads as off.
     */
    override fun getWindowsAboutDeveloperPreview(): Boolean = settings
        .getBooleanOrNull(KEY_DEVELOPER_PREVIEW)
        ?: false

    override fun setWindowsAboutDeveloperPreview(enabled: Boolean) {
        settings.putBoolean(KEY_DEVELOPER_PREVIEW, enabled)
    }

    override fun getHasConfiguredSource(): Boolean = settings
        .getBooleanOrNull(KEY_HAS_CONFIGURED_SOURCE)
        ?: false

    /**
     * Sets the flag to true; apart from clearAll nothing here turns it back off.
     */
    override fun markSourceConfigured() {
        settings.putBoolean(KEY_HAS_CONFIGURED_SOURCE, true)
    }

    override fun getDemoModeActive(): Boolean = settings
        .getBooleanOrNull(KEY_DEMO_MODE_ACTIVE)
        ?: false

    /**
     * Stored device-locally with no change notification.
     */
    override fun setDemoModeActive(active: Boolean) {
        settings.putBoolean(KEY_DEMO_MODE_ACTIVE, active)
    }

    override fun getDesignSystemEnabled(): Boolean = settings
        .getBooleanOrNull(KEY_DESIGN_SYSTEM_ENABLED)
        ?: false

    override fun setDesignSystemEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_DESIGN_SYSTEM_ENABLED, enabled)
    }

    /**
     * The current key wins; the legacy key is read only when the current one is missing, and null
     * means neither was ever written.
     */
    override fun getShellInspectorExpanded(): Boolean? = settings.getBooleanOrNull(KEY_SHELL_INSPECTOR_EXPANDED)
        ?: settings.getBooleanOrNull(KEY_LEGACY_REDESIGN_INSPECTOR_EXPANDED)

    override fun setShellInspectorExpanded(expanded: Boolean) {
        // Writes only the current key, so after the first write the legacy value is no longer
        // consulted.
        settings.putBoolean(KEY_SHELL_INSPECTOR_EXPANDED, expanded)
    }

    override fun getDiscogsAccessToken(): String? = settings.getStringOrNull(KEY_DISCOGS_ACCESS_TOKEN)

    override fun setDiscogsAccessToken(token: String?) {
        if (token == null) {
            settings.remove(KEY_DISCOGS_ACCESS_TOKEN)
        } else {
            settings.putString(KEY_DISCOGS_ACCESS_TOKEN, token)
        }
        // Saved either way but pushed only while collection sync is on.
        syncIfRoamingEnabled(KEY_DISCOGS_ACCESS_TOKEN)
    }

    override fun getTangleMaxBackupsToKeep(): Int {
        // A missing value reads as 5 before the range check.
        val stored = settings.getIntOrNull(KEY_TANGLE_BACKUPS_RETENTION_MAX) ?: 5
        // Only 1, 5 and 10 are supported; anything else falls back to 5.
        return when (stored) {
            // Example: a stored 3 reads as 5, as does a missing value.
            1, 5, 10 -> stored
            else -> 5
        }
    }

    override fun setTangleMaxBackupsToKeep(count: Int) {
        // The same allowed set applies on write, so a count of 7 is stored as 5.
        val normalized = when (count) {
            1, 5, 10 -> count
            else -> 5
        }
        settings.putInt(KEY_TANGLE_BACKUPS_RETENTION_MAX, normalized)
        // Publishes under a name distinct from the storage key.
        publishChange("tangleMaxBackupsToKeep")
    }

    /**
     * Defaults to a 1200 by 800 window when no size was stored.
     */
    override fun getWindowWidth(): Int = settings.getInt(KEY_WINDOW_WIDTH, 1200)

    override fun setWindowWidth(width: Int) {
        settings.putInt(KEY_WINDOW_WIDTH, width)
    }

    override fun getWindowHeight(): Int = settings.getInt(KEY_WINDOW_HEIGHT, 800)

    override fun setWindowHeight(height: Int) {
        settings.putInt(KEY_WINDOW_HEIGHT, height)
    }

    /**
     * A missing flag reads as not maximized.
     */
    override fun isWindowMaximized(): Boolean = settings.getBoolean(KEY_WINDOW_MAXIMIZED, false)

    override fun setWindowMaximized(maximized: Boolean) {
        settings.putBoolean(KEY_WINDOW_MAXIMIZED, maximized)
    }

    override fun getPlayerOverlayPosition(): Pair<Int, Int>? {
        // Both coordinates must be stored; if either is missing the position is null.
        val x = settings.getIntOrNull(KEY_PLAYER_OVERLAY_X) ?: return null
        val y = settings.getIntOrNull(KEY_PLAYER_OVERLAY_Y) ?: return null
        return x to y
    }

    override fun setPlayerOverlayPosition(x: Int, y: Int) {
        // Writes both coordinates together so the getter can return them as a pair.
        settings.putInt(KEY_PLAYER_OVERLAY_X, x)
        settings.putInt(KEY_PLAYER_OVERLAY_Y, y)
    }

    override fun getAnalyticsId(): String {
        val existing = settings.getStringOrNull(KEY_ANALYTICS_ID)
        // A blank stored id counts as missing and is replaced.
        if (!existing.isNullOrBlank()) {
            return existing
        }
        // Generate and persist a new id on first use.
        val generated = AuthApiUtils.newUuid()
        // Persisted before returning, so later calls return this same id.
        settings.putString(KEY_ANALYTICS_ID, generated)
        return generated
    }

    override fun isAnalyticsFirstOpenedTracked(): Boolean =
        settings.getBooleanOrNull(KEY_ANALYTICS_FIRST_OPENED_TRACKED) ?: false

    override fun setAnalyticsFirstOpenedTracked(tracked: Boolean) {
        settings.putBoolean(KEY_ANALYTICS_FIRST_OPENED_TRACKED, tracked)
    }

    override fun clearAnalyticsOpenTracking() {
        // Removes both open-tracking keys, so isAnalyticsFirstOpenedTracked reads false again; the
        // analytics id and the enabled flag are kept.
        settings.remove(KEY_ANALYTICS_FIRST_OPENED_TRACKED)
        settings.remove(KEY_ANALYTICS_SESSION_LAST_OPENED_AT)
    }

    /**
     * A missing flag reads as enabled.
     */
    override fun isAnalyticsEnabled(): Boolean = settings.getBooleanOrNull(KEY_ANALYTICS_ENABLED) ?: true

    override fun setAnalyticsEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_ANALYTICS_ENABLED, enabled)
        // Publishes under a name distinct from the storage key.
        publishChange("isAnalyticsEnabled")
    }

    /**
     * Parses a comma-joined set, trimming and dropping empty entries: " a, ,b " reads as {a, b}.
     */
    private fun readStringSet(key: String): Set<String> =
        settings.getStringOrNull(key)
            ?.split(',')
            ?.map(String::trim)
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()

    /**
     * An empty set removes the key; otherwise entries are sorted and joined with commas. They are
     * written untrimmed and come back trimmed.
     */
    private fun writeStringSet(key: String, values: Set<String>) {
        if (values.isEmpty()) {
            settings.remove(key)
        } else {
            settings.putString(
                key,
                values
                    .sorted()
                    .joinToString(",")
            )
        }
    }

    /**
     * Example: " /x/lib/master.db " becomes "/x/lib" and "/x/lib//" becomes "/x/lib". The suffix
     * checks run before slashes are trimmed, so "/x/lib/master.db/" keeps its file name and
     * becomes "/x/lib/master.db".
     */
    private fun normalizeDatabaseDirectory(path: String): String {
        // Strips a trailing master.db file name and trailing slashes so the path names the directory.
        return path
            .trim()
            .removeSuffix("/master.db")
            .removeSuffix("\\master.db")
            .trimEnd('/')
    }

    override fun getDismissedUpdateVersion(): String? = settings.getStringOrNull(KEY_UPDATE_DISMISSED_VERSION)

    override fun setDismissedUpdateVersion(version: String?) {
        if (version == null) {
            settings.remove(KEY_UPDATE_DISMISSED_VERSION)
        } else {
            settings.putString(KEY_UPDATE_DISMISSED_VERSION, version)
        }
        // Publishes whether the version was set or cleared, under a name distinct from the storage
        // key.
        publishChange("dismissedUpdateVersion")
    }

    /**
     * A missing flag reads as auto-install on.
     */
    override fun isUpdateAutoInstall(): Boolean = settings.getBooleanOrNull(KEY_UPDATE_AUTO_INSTALL) ?: true

    override fun setUpdateAutoInstall(autoInstall: Boolean) {
        settings.putBoolean(KEY_UPDATE_AUTO_INSTALL, autoInstall)
    }

    override fun getStagedUpdateBundle(): String? = settings.getStringOrNull(KEY_UPDATE_STAGED_BUNDLE)

    override fun setStagedUpdateBundle(bundle: String?) {
        // Blank bundles clear the key instead of being stored.
        if (bundle.isNullOrBlank()) {
            settings.remove(KEY_UPDATE_STAGED_BUNDLE)
        } else {
            settings.putString(KEY_UPDATE_STAGED_BUNDLE, bundle)
        }
    }

    override fun getFeatureFlagsLastRefresh(): Long? {
        // -1 marks a missing value.
        val rawValue = settings.getLong(KEY_FEATURE_FLAGS_LAST_REFRESH, -1L)
        // Example: a stored 42 reads as 42; a missing key or a stored -1 reads as null, so -1
        // cannot be kept as a real time.
        return rawValue.takeIf { it != -1L }
    }

    override fun setFeatureFlagsLastRefresh(lastRefresh: Long?) {
        // Null removes the key rather than storing -1; either form reads back as null.
        if (lastRefresh == null) {
            settings.remove(KEY_FEATURE_FLAGS_LAST_REFRESH)
        } else {
            settings.putLong(KEY_FEATURE_FLAGS_LAST_REFRESH, lastRefresh)
        }
    }

    override fun getFeatureFlagsValues(): String? = settings.getStringOrNull(KEY_FEATURE_FLAGS_VALUES)

    override fun setFeatureFlagsValues(values: String?) {
        if (values == null) {
            settings.remove(KEY_FEATURE_FLAGS_VALUES)
        } else {
            settings.putString(KEY_FEATURE_FLAGS_VALUES, values)
        }
    }

    /**
     * Offered and enabled beta features share the comma-joined set helpers.
     */
    override fun getBetaFeaturesOffered(): Set<String> = readStringSet(KEY_BETA_FEATURES_OFFERED)

    override fun setBetaFeaturesOffered(features: Set<String>) {
        writeStringSet(KEY_BETA_FEATURES_OFFERED, features)
    }

    override fun getBetaFeaturesEnabled(): Set<String> = readStringSet(KEY_BETA_FEATURES_ENABLED)

    override fun setBetaFeaturesEnabled(features: Set<String>) {
        writeStringSet(KEY_BETA_FEATURES_ENABLED, features)
    }

    /**
     * Pipe-joined, unlike the comma-joined beta sets; its key holds the same string that
     * setHiddenMergeInfoBannerIds writes, so the two methods read and write one entry.
     */
    override fun getHiddenSyncMergeInfoBanners(): Set<String> =
        settings.getStringOrNull(KEY_SYNC_MERGE_DIALOG_HIDDEN_INFO_BANNERS)
            ?.split('|')
            ?.map(String::trim)
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    // === SYNC ===

    override fun setHiddenMergeInfoBannerIds(ids: Set<String>) {
        // An empty set removes the key; otherwise ids are trimmed, blanks and duplicates dropped,
        // and the rest joined with "|" in the set's order. A set of only blank ids stores an empty
        // string, which the getter reads as empty.
        if (ids.isEmpty()) {
            settings.remove(KEY_HIDDEN_MERGE_INFO_BANNERS)
        } else {
            val normalized = ids
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString("|")
            settings.putString(KEY_HIDDEN_MERGE_INFO_BANNERS, normalized)
        }
        // Publishes in both branches, under a name distinct from the storage key.
        publishChange("hiddenMergeInfoBannerIds")
    }

    override fun getIgnoredSyncChanges(): String? = settings.getStringOrNull(KEY_IGNORED_SYNC_CHANGES)

    override fun setIgnoredSyncChanges(value: String?) {
        // Null or blank clears the key, so the getter never returns a blank value set here.
        if (value.isNullOrBlank()) settings.remove(KEY_IGNORED_SYNC_CHANGES)
        else settings.putString(KEY_IGNORED_SYNC_CHANGES, value)
        publishChange("ignoredSyncChanges")
    }

    /**
     * A missing flag reads as enabled.
     */
    override fun isMergeDialogEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_MERGE_DIALOG_ENABLED) ?: true

    override fun setMergeDialogEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_MERGE_DIALOG_ENABLED, enabled)
        publishChange("isMergeDialogEnabled")
    }

    // === LIBRARY ===

    override fun isLibraryGroupHierarchyEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_LIBRARY_GROUP_HIERARCHY_ENABLED) ?: true

    override fun setLibraryGroupHierarchyEnabled(enabled: Boolean) {
        // Stored and published under a name distinct from the storage key, like the sidebar flag
        // below.
        settings.putBoolean(KEY_LIBRARY_GROUP_HIERARCHY_ENABLED, enabled)
        publishChange("isLibraryGroupHierarchyEnabled")
    }

    override fun isHiddenTracksSidebarEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_LIBRARY_HIDDEN_TRACKS_SIDEBAR_ENABLED) ?: true

    override fun setHiddenTracksSidebarEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_LIBRARY_HIDDEN_TRACKS_SIDEBAR_ENABLED, enabled)
        publishChange("isHiddenTracksSidebarEnabled")
    }

    // === INSTALLATION AND TOKEN ===

    override fun getInstallationId(): String? = settings.getStringOrNull(KEY_TANGLE_INSTALLATION_ID)

    /**
     * Overwrites unconditionally; only clearAll removes it.
     */
    override fun setInstallationId(value: String) {
        settings.putString(KEY_TANGLE_INSTALLATION_ID, value)
    }

    override fun getAnonymousToken(): String? = settings.getStringOrNull(KEY_TANGLE_ACCESS_TOKEN)

    /**
     * Null removes the token; the expiry stays as it was.
     */
    override fun setAnonymousToken(value: String?) {
        if (value == null) settings.remove(KEY_TANGLE_ACCESS_TOKEN)
        else settings.putString(KEY_TANGLE_ACCESS_TOKEN, value)
    }

    /**
     * A missing expiry reads as 0.
     */
    override fun getAnonymousTokenExpiry(): Long = settings.getLongOrNull(KEY_TANGLE_TOKEN_EXPIRES_AT) ?: 0L

    override fun setAnonymousTokenExpiry(value: Long) {
        settings.putLong(KEY_TANGLE_TOKEN_EXPIRES_AT, value)
    }

    // === LIBRARY ===

    override fun getLastScanTime(): Long? {
        // -1 marks no scan; setLastScanTime(null) writes -1 rather than removing the key, so both
        // paths read as null.
        val time = settings.getLong(KEY_LAST_SCAN_TIME, -1L)
        return if (time == -1L) null else time
    }

    override fun setLastScanTime(time: Long?) {
        if (time == null) settings.putLong(KEY_LAST_SCAN_TIME, -1L)
        else settings.putLong(KEY_LAST_SCAN_TIME, time)
    }

    override fun hasPrunedLegacySourceSavedFilters(): Boolean =
        settings.getBooleanOrNull(KEY_FILTERS_PRUNED_LEGACY_SOURCE_SAVED_FILTERS) ?: false

    override fun setPrunedLegacySourceSavedFilters(value: Boolean) {
        // Publishes under a name distinct from the storage key.
        settings.putBoolean(KEY_FILTERS_PRUNED_LEGACY_SOURCE_SAVED_FILTERS, value)
        publishChange("hasPrunedLegacySourceSavedFilters")
    }

    // === AUTH ===

    override fun getLastEmail(): String? = settings.getStringOrNull(KEY_LAST_EMAIL)

    override fun setLastEmail(value: String?) {
        if (value == null) settings.remove(KEY_LAST_EMAIL)
        else settings.putString(KEY_LAST_EMAIL, value)
    }

    override fun getPendingConfirmationEmail(): String? =
        settings.getStringOrNull(KEY_PENDING_CONFIRMATION_EMAIL)

    override fun setPendingConfirmationEmail(value: String?) {
        if (value == null) settings.remove(KEY_PENDING_CONFIRMATION_EMAIL)
        else settings.putString(KEY_PENDING_CONFIRMATION_EMAIL, value)
    }

    // === COLLECTION SYNC ===

    override fun isCollectionSyncEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_COLLECTION_SYNC_ENABLED) ?: true

    /**
     * Publishes this flag in both directions.
     */
    override fun setCollectionSyncEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_COLLECTION_SYNC_ENABLED, enabled)
        publishChange("isCollectionSyncEnabled")
        // Turning sync on also re-publishes every roaming preference with a non-blank payload, so
        // the current values get pushed; turning it off only publishes the flag.
        if (enabled) syncAllRoamingPreferences()
    }

    // === ARTWORK BACKUP ===

    override fun isArtworkBackupEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_ARTWORK_BACKUP_ENABLED) ?: true

    override fun setArtworkBackupEnabled(enabled: Boolean) {
        // Stored without any change notification.
        settings.putBoolean(KEY_ARTWORK_BACKUP_ENABLED, enabled)
    }

    override fun isArtworkMirrorBackfillDone(): Boolean =
        settings.getBooleanOrNull(KEY_ARTWORK_MIRROR_BACKFILL_DONE) ?: false

    override fun setArtworkMirrorBackfillDone(done: Boolean) {
        settings.putBoolean(KEY_ARTWORK_MIRROR_BACKFILL_DONE, done)
    }

    override fun getPullCursor(): Long =
        settings.getLongOrNull(KEY_PULL_CURSOR) ?: 0L

    override fun setPullCursor(value: Long) {
        // Negative cursors are stored as 0, so setPullCursor(-5) stores 0.
        settings.putLong(KEY_PULL_CURSOR, value.coerceAtLeast(0L))
    }

    override fun getPullCursorOwner(): String? =
        settings.getStringOrNull(KEY_PULL_CURSOR_OWNER)

    override fun setPullCursorOwner(value: String) {
        settings.putString(KEY_PULL_CURSOR_OWNER, value)
    }

    override fun getOwnerEmail(): String? =
        settings.getStringOrNull(KEY_OWNER_EMAIL)

    override fun setOwnerEmail(value: String?) {
        // A blank email removes the key.
        if (value.isNullOrBlank()) settings.remove(KEY_OWNER_EMAIL) else settings.putString(KEY_OWNER_EMAIL, value)
    }

    override fun getAccountSwitchPendingUser(): String? =
        settings.getStringOrNull(KEY_ACCOUNT_SWITCH_PENDING_USER)

    override fun setAccountSwitchPendingUser(value: String?) {
        if (value == null) settings.remove(KEY_ACCOUNT_SWITCH_PENDING_USER)
        else settings.putString(KEY_ACCOUNT_SWITCH_PENDING_USER, value)
    }

    /**
     * Runs block with suppressSyncPush forced to true, then puts back the value it had before, not
     * false, so a nested call leaves the outer call's value intact.
     */
    override fun runWithoutNotifying(block: () -> Unit) {
        // Saves the current flag so the finally block can put it back.
        val previous = suppressSyncPush
        suppressSyncPush = true
        try {
            block()
        } finally {
            // Restored even when block throws, so a failing block does not leave pushes switched
            // off.
            suppressSyncPush = previous
        }
    }

    // One daemon thread runs the queued blocks in order; it never keeps the program alive.
    private val queue = Executors.newSingleThreadExecutor { task ->
        Thread(task, "preferences-queue").apply { isDaemon = true }
    }

    override fun enqueue(block: () -> Unit) {
        // Blocks run one at a time, in submission order, on the queue thread rather than the
        // caller's.
        queue.execute(block)
    }

    override fun isRebaselineSweepPending(): Boolean =
        settings.getBooleanOrNull(KEY_REBASELINE_SWEEP_PENDING) ?: false

    override fun setRebaselineSweepPending(value: Boolean) {
        // Stored without any change notification.
        settings.putBoolean(KEY_REBASELINE_SWEEP_PENDING, value)
    }

    override fun getVisibilityBackfillVersion(): Int =
        settings.getIntOrNull(KEY_VISIBILITY_BACKFILL_VERSION) ?: 0

    override fun setVisibilityBackfillVersion(value: Int) {
        // Negative versions are clamped to 0.
        settings.putInt(KEY_VISIBILITY_BACKFILL_VERSION, value.coerceAtLeast(0))
    }

    /**
     * A missing cursor reads as an empty string.
     */
    override fun getVisibilityBackfillCursor(): String =
        settings.getStringOrNull(KEY_VISIBILITY_BACKFILL_CURSOR).orEmpty()

    override fun setVisibilityBackfillCursor(value: String) {
        settings.putString(KEY_VISIBILITY_BACKFILL_CURSOR, value)
    }

    override fun getSweepEpoch(): Int =
        settings.getIntOrNull(KEY_SWEEP_EPOCH) ?: 0

    override fun setSweepEpoch(value: Int) {
        // Negative epochs are clamped to 0, as for the classification repair epoch below.
        settings.putInt(KEY_SWEEP_EPOCH, value.coerceAtLeast(0))
    }

    override fun getClassificationRepairEpoch(): Int =
        settings.getIntOrNull(KEY_CLASSIFICATION_REPAIR_EPOCH) ?: 0

    override fun setClassificationRepairEpoch(value: Int) {
        // Same clamp to 0 as the sweep epoch.
        settings.putInt(KEY_CLASSIFICATION_REPAIR_EPOCH, value.coerceAtLeast(0))
    }

    override fun isRestoreSessionActive(): Boolean =
        settings.getBooleanOrNull(KEY_RESTORE_SESSION_ACTIVE) ?: false

    override fun setRestoreSessionActive(value: Boolean) {
        settings.putBoolean(KEY_RESTORE_SESSION_ACTIVE, value)
    }

    override fun isRestoreStartedAgainstEmpty(): Boolean =
        settings.getBooleanOrNull(KEY_RESTORE_STARTED_AGAINST_EMPTY) ?: false

    override fun setRestoreStartedAgainstEmpty(value: Boolean) {
        settings.putBoolean(KEY_RESTORE_STARTED_AGAINST_EMPTY, value)
    }

    override fun isExampleFiltersSeeded(): Boolean =
        settings.getBooleanOrNull(KEY_EXAMPLE_FILTERS_SEEDED) ?: false

    override fun setExampleFiltersSeeded(value: Boolean) {
        settings.putBoolean(KEY_EXAMPLE_FILTERS_SEEDED, value)
        // Publishes under "hasSeededExampleSavedFilters", a name distinct from the storage key.
        publishChange("hasSeededExampleSavedFilters")
    }

    // Read/write sidebar pinned row IDs.
    override fun getSidebarPinnedItemIds(): List<String> =
        settings.getStringOrNull(KEY_SIDEBAR_PINNED_ITEMS)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?: emptyList()

    override fun setSidebarPinnedItemIds(ids: List<String>) {
        // Order is kept: ids are trimmed, blanks dropped and later duplicates removed, so [" a",
        // "b", "a"] is stored as "a" and "b" on separate lines.
        val normalized = ids.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (normalized.isEmpty()) {
            settings.remove(KEY_SIDEBAR_PINNED_ITEMS)
        } else {
            settings.putString(KEY_SIDEBAR_PINNED_ITEMS, normalized.joinToString("\n"))
        }
        // Publishes whether the list was stored or cleared.
        publishChange("sidebarPinnedItemIds")
    }

    /** Re-publishes every roaming preference whose stored payload is present and not blank. */
    private fun syncAllRoamingPreferences() {
        // Goes over the catalog's clearableKeys. Each publishChange bumps the counter, so one call
        // can raise it several times, and pushes are still skipped while suppressSyncPush is set.
        RoamingPreferenceCatalog.clearableKeys.forEach { key ->
            val payload = RoamingPreferenceCatalog.findPayload(key, this)
            // Missing or blank payloads are skipped so no empty value is pushed.
            if (payload != null && !RoamingPreferenceCatalog.isBlankPayload(payload)) {
                publishChange(key)
            }
        }
    }

    /**
     * Bumps the [changeCounter] so subscribers re-read the preferences, and, unless
     * [suppressSyncPush] is set, pushes the current payload of [key] through [onRoamingValueChanged]
     * when the catalog marks that key as syncable.
     */
    private fun publishChange(key: String) {
        // The counter is bumped before the suppression check, so observers re-read even inside
        // runWithoutNotifying.
        changeCounter.value = changeCounter.value + 1
        if (suppressSyncPush || !RoamingPreferenceCatalog.isSyncable(key)) return
        // A null payload from the catalog means nothing is pushed for this key.
        RoamingPreferenceCatalog.findPayload(key, this)?.let(onRoamingValueChanged::pushPayload)
    }

    /**
     * Pipe-joined and trimmed, with blank entries dropped.
     */
    override fun getSeededExampleSavedFilterIds(): Set<String> =
        settings.getStringOrNull(KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS)
            ?.split('|')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    override fun setSeededExampleSavedFilterIds(ids: Set<String>) {
        // Trimmed, blanks and duplicates dropped, then sorted before joining: {"b", " a"} is
        // stored as "a|b".
        val normalized = ids
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) {
            settings.remove(KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS)
        } else {
            settings.putString(
                KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS,
                normalized.sorted().joinToString("|")
            )
        }
        // Publishes whether the ids were stored or cleared.
        publishChange("seededExampleSavedFilterIds")
    }

    /**
     * A missing value reads as an empty string.
     */
    override val mediaPublicBaseUrl: String
        get() = settings.getStringOrNull(KEY_MEDIA_PUBLIC_BASE_URL).orEmpty()

    /**
     * Read without taking pairSetLock; only the list-pair setter and merge use the lock.
     */
    override val combineSuggestionKeptSeparatePairs: Set<String>
        get() = combineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_PAIRS)

    /**
     * Writes without taking pairSetLock and publishes nothing.
     */
    override fun setCombineSuggestionKeptSeparatePairs(pairs: Set<String>) {
        setCombineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_PAIRS, pairs)
    }

    override val combineSuggestionKeptSeparateListPairs: Set<String>
        get() = combineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS)

    override fun setCombineSuggestionKeptSeparateListPairs(pairs: Set<String>) {
        // Busy-waits on pairSetLock so this write and mergeCombineSuggestionKeptSeparateListPairs
        // do not interleave their read-modify-write.
        while (!pairSetLock.compareAndSet(false, true)) {
            // spin until the lock is free
        }
        try {
            setCombineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS, pairs)
        } finally {
            // Released in finally so a failed write does not leave other writers spinning forever.
            pairSetLock.set(false)
        }
        // Publishes after releasing the lock, under the name the merge method also uses.
        publishChange("combineSuggestionKeptSeparatePairs")
    }

    /** Merges [pairs] into the stored list pairs and publishes only if the stored set changed. */
    override fun mergeCombineSuggestionKeptSeparateListPairs(pairs: Set<String>) {
        // Takes the same lock as setCombineSuggestionKeptSeparateListPairs.
        while (!pairSetLock.compareAndSet(false, true)) {
            // spin until the lock is free
        }
        val changed = try {
            // The read and the write both happen inside the lock, so a concurrent set of the list
            // pairs cannot land between them.
            val current = combineSuggestionKeptSeparateListPairs
            val merged = SyncEntryMerger.mergeLatest(current, pairs)
            // Set equality decides: if the merger returns the same entries, nothing is written and
            // nothing is published.
            val isChanged = merged != current
            if (isChanged) {
                setCombineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS, merged)
            }
            isChanged
        } finally {
            pairSetLock.set(false)
        }
        // Publishing runs after the lock is released, so the push through onRoamingValueChanged never
        // keeps other writers spinning.
        if (changed) {
            publishChange("combineSuggestionKeptSeparatePairs")
        }
    }

    /**
     * Shared parser for the two newline-joined mix-pair guard sets. Both are stored the same
     * way on disk — a newline-delimited string under one preference key — and the getters
     * differ only in the key they read ([key]).
     */
    private fun combineSuggestionPairSet(key: String): Set<String> =
        settings.getStringOrNull(key)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    /** Shared writer for the two newline-joined mix-pair guard sets (see [combineSuggestionPairSet]). */
    private fun setCombineSuggestionPairSet(key: String, ids: Set<String>) {
        // Trims, drops blanks and duplicates, and keeps the set's order; an empty result removes
        // the key.
        val normalized = ids
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) {
            settings.remove(key)
        } else {
            settings.putString(key, normalized.joinToString("\n"))
        }
    }

    /**
     * Newline-joined, trimmed, with blank lines dropped.
     */
    override val unavailablePlatformTrackIds: Set<String>
        get() = settings.getStringOrNull(KEY_UNAVAILABLE_PLATFORM_TRACK_IDS)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    override fun setUnavailablePlatformTrackIds(ids: Set<String>) {
        // Only an empty set removes the key. Blank entries are dropped, others are written
        // untrimmed, and a set of only blanks stores an empty string, which reads back as empty.
        if (ids.isEmpty()) {
            settings.remove(KEY_UNAVAILABLE_PLATFORM_TRACK_IDS)
        } else {
            settings.putString(
                KEY_UNAVAILABLE_PLATFORM_TRACK_IDS,
                ids.filter { it.isNotBlank() }.joinToString("\n")
            )
        }
    }

    /**
     * With collection sync off the value stays saved, but the counter does not move and nothing is
     * pushed.
     */
    private fun syncIfRoamingEnabled(key: String) {
        if (!isCollectionSyncEnabled()) return
        publishChange(key)
    }

    override fun clearAll() {
        // Removes every key in the store, including the migration flags; the in-memory flows,
        // keychain blobs and counter keep their values, and no change is published.
        settings.clear()
    }

    private fun putOrRemove(key: String, value: String?) {
        // Null removes the key; anything else is stored as given, blank strings included.
        if (value == null) settings.remove(key) else settings.putString(key, value)
    }

    override fun getTidalAccessToken(): String? = settings.getStringOrNull(KEY_TIDAL_ACCESS_TOKEN)

    /**
     * Plain write with no publish, like the other access tokens.
     */
    override fun setTidalAccessToken(value: String?) = putOrRemove(KEY_TIDAL_ACCESS_TOKEN, value)

    override fun getTidalRefreshToken(): String? = settings.getStringOrNull(KEY_TIDAL_REFRESH_TOKEN)

    override fun setTidalRefreshToken(value: String?) {
        putOrRemove(KEY_TIDAL_REFRESH_TOKEN, value)
        // Published only while collection sync is on.
        syncIfRoamingEnabled(KEY_TIDAL_REFRESH_TOKEN)
    }

    override fun getTidalExpiresAt(): Long? = settings.getLongOrNull(KEY_TIDAL_EXPIRES_AT)

    override fun setTidalExpiresAt(value: Long?) {
        // Stored as a long; null removes the key.
        if (value == null) settings.remove(KEY_TIDAL_EXPIRES_AT) else settings.putLong(KEY_TIDAL_EXPIRES_AT, value)
    }

    override fun getTidalUserId(): String? = settings.getStringOrNull(KEY_TIDAL_USER_ID)

    override fun setTidalUserId(value: String?) {
        putOrRemove(KEY_TIDAL_USER_ID, value)
        // User id, display name and country code publish through the roaming gate; the access
        // token and verifier do not.
        syncIfRoamingEnabled(KEY_TIDAL_USER_ID)
    }

    override fun getTidalDisplayName(): String? = settings.getStringOrNull(KEY_TIDAL_DISPLAY_NAME)

    override fun setTidalDisplayName(value: String?) {
        putOrRemove(KEY_TIDAL_DISPLAY_NAME, value)
        syncIfRoamingEnabled(KEY_TIDAL_DISPLAY_NAME)
    }

    override fun getTidalCountryCode(): String? = settings.getStringOrNull(KEY_TIDAL_COUNTRY_CODE)

    override fun setTidalCountryCode(value: String?) {
        putOrRemove(KEY_TIDAL_COUNTRY_CODE, value)
        syncIfRoamingEnabled(KEY_TIDAL_COUNTRY_CODE)
    }

    override fun getTidalCodeVerifier(): String? = settings.getStringOrNull(KEY_TIDAL_CODE_VERIFIER)

    /**
     * The code verifier is written and cleared with no notification.
     */
    override fun setTidalCodeVerifier(value: String?) = putOrRemove(KEY_TIDAL_CODE_VERIFIER, value)

    override fun getDiscogsAccessTokenSecret(): String? = settings.getStringOrNull(KEY_DISCOGS_ACCESS_TOKEN_SECRET)

    override fun setDiscogsAccessTokenSecret(value: String?) {
        putOrRemove(KEY_DISCOGS_ACCESS_TOKEN_SECRET, value)
        // Saved either way but pushed only while collection sync is on.
        syncIfRoamingEnabled(KEY_DISCOGS_ACCESS_TOKEN_SECRET)
    }

    override fun getDiscogsRequestToken(): String? = settings.getStringOrNull(KEY_DISCOGS_REQUEST_TOKEN)

    /**
     * Request token and its secret are written with no notification.
     */
    override fun setDiscogsRequestToken(value: String?) = putOrRemove(KEY_DISCOGS_REQUEST_TOKEN, value)

    override fun getDiscogsRequestTokenSecret(): String? = settings.getStringOrNull(KEY_DISCOGS_REQUEST_TOKEN_SECRET)

    override fun setDiscogsRequestTokenSecret(value: String?) = putOrRemove(KEY_DISCOGS_REQUEST_TOKEN_SECRET, value)

    override fun getDiscogsUsername(): String? = settings.getStringOrNull(KEY_DISCOGS_USERNAME)

    override fun setDiscogsUsername(value: String?) {
        putOrRemove(KEY_DISCOGS_USERNAME, value)
        syncIfRoamingEnabled(KEY_DISCOGS_USERNAME)
    }

    override fun getDiscogsChangeSignal(): String? = settings.getStringOrNull(KEY_DISCOGS_CHANGE_SIGNAL)

    override fun setDiscogsChangeSignal(value: String?) {
        putOrRemove(KEY_DISCOGS_CHANGE_SIGNAL, value)
        // The change signal is gated on collection sync.
        syncIfRoamingEnabled(KEY_DISCOGS_CHANGE_SIGNAL)
    }

    override fun getBandcampChangeSignal(): String? = settings.getStringOrNull(KEY_BANDCAMP_CHANGE_SIGNAL)

    override fun setBandcampChangeSignal(value: String?) {
        putOrRemove(KEY_BANDCAMP_CHANGE_SIGNAL, value)
        // Publishes directly, so it bumps the counter even with collection sync off, unlike the
        // change signal above.
        publishChange(KEY_BANDCAMP_CHANGE_SIGNAL)
    }

    override fun getBandcampCookie(): String? = settings.getStringOrNull(KEY_BANDCAMP_COOKIE)

    /**
     * Plain write with no publish.
     */
    override fun setBandcampCookie(value: String?) = putOrRemove(KEY_BANDCAMP_COOKIE, value)

    /**
     * Read-only here; no setter in this class writes this key.
     */
    override val subsonicServerUrl: String?
        get() = settings.getStringOrNull(KEY_BANDCAMP_SUBSONIC_SERVER_URL)

    // A missing or unknown stored name reads as DAILY.
    override fun getTangleAutoBackupMode(): PreferencesRepository.AutoBackupMode =
        PreferencesRepository.AutoBackupMode.entries.firstOrNull { it.name == settings.getStringOrNull(KEY_TANGLE_BACKUPS_AUTO_MODE) }
            ?: PreferencesRepository.AutoBackupMode.DAILY

    /**
     * Stores the enum name and publishes under a name distinct from the storage key.
     */
    override fun setTangleAutoBackupMode(mode: PreferencesRepository.AutoBackupMode) {
        settings.putString(KEY_TANGLE_BACKUPS_AUTO_MODE, mode.name)
        publishChange("tangleAutoBackupMode")
    }

    override fun getLastNotifiedVersion(): String? = settings.getStringOrNull(KEY_UPDATE_LAST_NOTIFIED_VERSION)

    /**
     * Plain write or remove with no publish.
     */
    override fun setLastNotifiedVersion(version: String?) = putOrRemove(KEY_UPDATE_LAST_NOTIFIED_VERSION, version)

    override fun hasLocalMutations(): Boolean = settings.getBooleanOrNull(KEY_HAS_LOCAL_MUTATIONS) ?: false

    override fun setHasLocalMutations(value: Boolean) {
        // Stored without any change notification.
        settings.putBoolean(KEY_HAS_LOCAL_MUTATIONS, value)
    }

    override fun isCollectionSyncDebugEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_COLLECTION_SYNC_DEBUG_ENABLED) ?: false

    // Newline-joined, like the other id lists.
    override fun sourceKeyEntries(): Set<String> =
        settings.getStringOrNull(KEY_SOURCE_KEY_ENTRIES)
            ?.split('\n')
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    /**
     * Written in set order and untrimmed; the getter drops blank lines but does not trim.
     */
    override fun setSourceKeyEntries(entries: Set<String>) {
        if (entries.isEmpty()) settings.remove(KEY_SOURCE_KEY_ENTRIES)
        else settings.putString(KEY_SOURCE_KEY_ENTRIES, entries.joinToString("\n"))
    }

    // The installation id is written only once the app has talked to Tangle, so a fresh store
    // has none.
    override fun findPreferenceMarker(): String? = settings.getStringOrNull(KEY_TANGLE_INSTALLATION_ID)

    /**
     * Both wipe paths share clearAll and so leave the in-memory flows unchanged.
     */
    override fun resetPreferences() = clearAll()

    override fun onDataWiped() = clearAll()

    /**
     * These four expose the internal flows under the interface's names.
     */
    override fun revisions(): StateFlow<Long> = changeCounterFlow

    override fun accountStateChanges(): StateFlow<SubsonicCredentials?> = bandcampSubsonicAccountFlow

    override fun observeSelectedIds(): StateFlow<Set<Long>> = liveSyncFileSourceIdsFlow

    override fun observeDisabledSourceNames(): StateFlow<Set<String>> = liveSyncOffPlatformsFlow

    /**
     * Storage keys. The private ones are used only here; the non-private ones can be read from
     * outside the class.
     */
    companion object {
        private const val ACCESS_TOKEN_KEY = "soundcloud.accessToken"
        private const val REFRESH_TOKEN_KEY = "soundcloud.refreshToken"
        private const val EXPIRES_AT_KEY = "soundcloud.expiresAt"
        private const val USERNAME_KEY = "soundcloud.username"
        private const val CODE_VERIFIER_KEY = "soundcloud.codeVerifier"
        private const val DISPLAY_NAME_KEY = "youtube.displayName"

        private const val KEY_ONBOARDING_COMPLETED = "onboarding.completed"
        private const val KEY_BANDCAMP_FAN_ID = "bandcamp.fanId"
        private const val KEY_BANDCAMP_USERNAME = "bandcamp.username"
        private const val KEY_BANDCAMP_AUDIO_CACHE_ENABLED = "bandcamp.audio_cache.enabled"
        private const val KEY_BANDCAMP_AUDIO_CACHE_MAX_BYTES = "bandcamp.audio_cache.max_bytes"
        private const val KEY_BANDCAMP_PRIVATE_ITEMS = "bandcamp.privateItems"
        private const val KEY_BANDCAMP_DOWNLOAD_FORMATS = "bandcamp.downloadFormats"
        private const val KEY_BANDCAMP_PREFERRED_FORMAT = "bandcamp.preferredFormat"
        private const val KEY_BANDCAMP_AUTO_DOWNLOAD_DEVICE = "bandcamp.autoDownloadDevice"

        /**
         * Visible outside the class, unlike most keys here.
         */
        const val KEY_AUTO_ANALYZE_AFTER_SYNC = "bandcamp.auto_analyze_after_sync"
        const val KEY_ANALYZE_ELIGIBLE_ON_PLAY = "bandcamp.analyze_eligible_on_play"
        const val KEY_BANDCAMP_SYNC_LISTS = "bandcamp.sync_lists"
        const val KEY_BPM_UNIFIED_MIGRATION_DONE = "bandcamp.bpm_unified_migration.done"
        const val KEY_BPM_DEVICE_LOCAL_MIGRATION_DONE = "bandcamp.bpm_device_local_migration.done"

        const val KEY_DEVELOPER_PREVIEW = "ui.settings.windows_about_developer_preview"
        const val KEY_HAS_CONFIGURED_SOURCE = "onboarding.hasConfiguredSource"
        const val KEY_DEMO_MODE_ACTIVE = "onboarding.demoModeActive"
        const val KEY_DESIGN_SYSTEM_ENABLED = "ui.designsystem.enabled"
        // The shell inspector's expanded/collapsed state; the legacy redesign key is read as a fallback.
        const val KEY_SHELL_INSPECTOR_EXPANDED = "ui.shell.inspector.expanded"
        const val KEY_LEGACY_REDESIGN_INSPECTOR_EXPANDED = "ui.redesign.inspector.expanded"
        const val KEY_DISCOGS_ACCESS_TOKEN = "discogs.accessToken"


        private const val KEY_TANGLE_BACKUPS_RETENTION_MAX = "tangle.backups.retention.max"
        private const val KEY_WINDOW_WIDTH = "window.width"
        private const val KEY_WINDOW_HEIGHT = "window.height"
        private const val KEY_WINDOW_MAXIMIZED = "window.maximized"
        private const val KEY_PLAYER_OVERLAY_X = "player.overlay.x"
        private const val KEY_PLAYER_OVERLAY_Y = "player.overlay.y"
        private const val KEY_ANALYTICS_ID = "analytics.id"
        private const val KEY_ANALYTICS_FIRST_OPENED_TRACKED = "analytics.first_opened.tracked"
        private const val KEY_ANALYTICS_SESSION_LAST_OPENED_AT = "analytics.session.last_opened_at"
        private const val KEY_ANALYTICS_ENABLED = "analytics.enabled"
        private const val KEY_UPDATE_DISMISSED_VERSION = "update.dismissed.version"
        private const val KEY_UPDATE_AUTO_INSTALL = "update.autoInstall"
        private const val KEY_UPDATE_STAGED_BUNDLE = "update.staged.bundle"
        private const val KEY_FEATURE_FLAGS_LAST_REFRESH = "featureflags.lastrefresh"
        private const val KEY_FEATURE_FLAGS_VALUES = "featureflags.values"
        private const val KEY_BETA_FEATURES_OFFERED = "beta_features.offered"
        private const val KEY_BETA_FEATURES_ENABLED = "beta_features.enabled"
        private const val KEY_SYNC_MERGE_DIALOG_HIDDEN_INFO_BANNERS = "sync.merge_dialog.hidden_info_banners"

        /**
         * Same string as KEY_SYNC_MERGE_DIALOG_HIDDEN_INFO_BANNERS, so both name one stored entry.
         */
        private const val KEY_HIDDEN_MERGE_INFO_BANNERS = "sync.merge_dialog.hidden_info_banners"
        private const val KEY_IGNORED_SYNC_CHANGES = "sync.ignored_changes"
        private const val KEY_MERGE_DIALOG_ENABLED = "sync.merge_dialog.enabled"
        private const val KEY_LIBRARY_GROUP_HIERARCHY_ENABLED = "library.group_hierarchy.enabled"
        private const val KEY_LIBRARY_HIDDEN_TRACKS_SIDEBAR_ENABLED = "library.hidden_tracks_sidebar.enabled"
        private const val KEY_TANGLE_INSTALLATION_ID = "tangle.installation.id"
        private const val KEY_TANGLE_ACCESS_TOKEN = "tangle.access.token"
        private const val KEY_TANGLE_TOKEN_EXPIRES_AT = "tangle.token.expires.at"
        private const val KEY_LAST_SCAN_TIME = "library.last_scan_time"
        private const val KEY_FILTERS_PRUNED_LEGACY_SOURCE_SAVED_FILTERS = "filters.pruned_legacy_source_saved_filters"
        private const val KEY_LAST_EMAIL = "auth.last_email"
        private const val KEY_PENDING_CONFIRMATION_EMAIL = "auth.pending_confirmation_email"
        private const val KEY_COLLECTION_SYNC_ENABLED = "collection_sync.enabled"
        private const val KEY_ARTWORK_BACKUP_ENABLED = "collection_sync.artwork_backup.enabled"
        private const val KEY_ARTWORK_MIRROR_BACKFILL_DONE = "collection_sync.artwork_mirror_backfill.done"

        private const val KEY_PULL_CURSOR = "collection_sync.pull_cursor"
        private const val KEY_PULL_CURSOR_OWNER = "collection_sync.pull_cursor_owner"
        private const val KEY_OWNER_EMAIL = "collection_sync.owner_email"
        private const val KEY_ACCOUNT_SWITCH_PENDING_USER = "collection_sync.account_switch_pending_user"
        private const val KEY_REBASELINE_SWEEP_PENDING = "collection_sync.rebaseline_sweep_pending"
        private const val KEY_VISIBILITY_BACKFILL_VERSION = "collection_sync.visibility_backfill.version"
        private const val KEY_VISIBILITY_BACKFILL_CURSOR = "collection_sync.visibility_backfill.cursor"
        private const val KEY_SWEEP_EPOCH = "collection_sync.sweep_epoch"
        private const val KEY_CLASSIFICATION_REPAIR_EPOCH = "collection_sync.classification_repair_epoch"
        private const val KEY_RESTORE_SESSION_ACTIVE = "collection_sync.restore_session_active"
        private const val KEY_RESTORE_STARTED_AGAINST_EMPTY =
            "collection_sync.restore_started_against_empty"
        private const val KEY_EXAMPLE_FILTERS_SEEDED = "filters.seeded_example_saved_filters"

        private const val KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS = "filters.seeded_example_saved_filter_ids"
        private const val KEY_MEDIA_PUBLIC_BASE_URL = "media.public_base_url"
        private const val KEY_COMBINE_KEPT_SEPARATE_PAIRS = "combine_suggestions.kept_separate_pairs"
        private const val KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS = "combine_suggestions.kept_separate_list_pairs"
        private const val KEY_UNAVAILABLE_PLATFORM_TRACK_IDS = "sync.unavailable_platform_track_ids"
        private const val KEY_SIDEBAR_PINNED_ITEMS = "ui.sidebar.pinned_item_ids"
        private const val KEY_PENDING_CHANGES = "keychain.pendingChanges"
        private const val KEY_MUSIC_SERVERS_JSON = "keychain.musicServers"

        private const val KEY_TIDAL_ACCESS_TOKEN = "tidal.accessToken"
        private const val KEY_TIDAL_REFRESH_TOKEN = "tidal.refreshToken"
        private const val KEY_TIDAL_EXPIRES_AT = "tidal.expiresAt"
        private const val KEY_TIDAL_USER_ID = "tidal.userId"
        private const val KEY_TIDAL_DISPLAY_NAME = "tidal.displayName"
        private const val KEY_TIDAL_COUNTRY_CODE = "tidal.countryCode"
        private const val KEY_TIDAL_CODE_VERIFIER = "tidal.codeVerifier"
        private const val KEY_DISCOGS_ACCESS_TOKEN_SECRET = "discogs.accessTokenSecret"
        private const val KEY_DISCOGS_REQUEST_TOKEN = "discogs.requestToken"
        private const val KEY_DISCOGS_REQUEST_TOKEN_SECRET = "discogs.requestTokenSecret"
        private const val KEY_DISCOGS_USERNAME = "discogs.username"
        private const val KEY_DISCOGS_CHANGE_SIGNAL = "discogs.changeSignal"
        private const val KEY_BANDCAMP_CHANGE_SIGNAL = "bandcamp.changeSignal"
        private const val KEY_BANDCAMP_COOKIE = "bandcamp.cookie"
        private const val KEY_BANDCAMP_SUBSONIC_SERVER_URL = "bandcamp.subsonic.serverUrl"
        private const val KEY_TANGLE_BACKUPS_AUTO_MODE = "tangle.backups.auto.mode"
        private const val KEY_UPDATE_LAST_NOTIFIED_VERSION = "update.lastNotified.version"
        private const val KEY_HAS_LOCAL_MUTATIONS = "collection_sync.has_local_mutations"
        private const val KEY_COLLECTION_SYNC_DEBUG_ENABLED = "collection_sync.debug.enabled"
        private const val KEY_SOURCE_KEY_ENTRIES = "sync.source_key_entries"
    }
}
