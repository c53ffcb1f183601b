package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.p3.domain.PreferencesRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val BACKUPS_DIR_OVERRIDE_KEY = "tangle.backups.dir.override"

private const val REKORDBOX_LIB_KEY = "rekordbox.library.path"
private const val SPOTIFY_ACCESS_KEY = "spotify.accessToken"
private const val SPOTIFY_REFRESH_KEY = "spotify.refreshToken"
private const val SPOTIFY_EXPIRES_KEY = "spotify.expiresAt"
private const val SPOTIFY_NAME_KEY = "spotify.displayName"
private const val SPOTIFY_VERIFIER_KEY = "spotify.codeVerifier"

/**
 * Settings-backed [PreferencesRepository].
 */
class SettingsPreferencesRepository(
    private val settings: Settings,
    // Roaming push hook.
    private val onRoamingValueChanged: RoamingPreferenceCatalog.PreferencePushListener,
    private val ready: Boolean,
) : PreferencesRepository {

    @Volatile private var initialized = false

    private val initStarted = AtomicBoolean(false)

    private val changeCounter = MutableStateFlow(0L)

    /**
     * Seeded from stored settings at construction, so collectors get the persisted value before
     * any change is emitted.
     */
    private val subsonicCredentialsFlow = MutableStateFlow(getSubsonicCredentials())

    private val changes by lazy { changeCounter.asStateFlow() }

    private val subsonicCredentialsUpdates by lazy { subsonicCredentialsFlow.asStateFlow() }

    private val selectedIdsFlow = MutableStateFlow(getSelectedIds())

    private val selectedKeysFlow = MutableStateFlow(getSelectedKeys())

    private val optionEnabledFlow = MutableStateFlow(isOptionEnabled())

    private val bandcampSyncListsFlow = MutableStateFlow(getBandcampSyncLists())

    /**
     * Kotlin runs property initializers and init blocks in textual order, so launchInit sees every
     * flow above already seeded from settings; moving this block earlier would run it against
     * uninitialized fields.
     */
    init {
        launchInit()
    }

    override fun getBackupsDirOverride(): String? =
        settings.getStringOrNull(BACKUPS_DIR_OVERRIDE_KEY)?.trim()?.takeIf { it.isNotBlank() }

    /**
     * A blank path is stored as "" rather than removed; getBackupsDirOverride maps blank back to
     * null, so "  " reads as no override.
     */
    override fun setBackupsDirOverride(path: String?) {
        val normalized = path?.trim().orEmpty()
        if (normalized.isBlank()) {
            settings.putString(BACKUPS_DIR_OVERRIDE_KEY, "")
        } else {
            settings.putString(BACKUPS_DIR_OVERRIDE_KEY, normalized)
        }
    }

    /**
     * A blank stored path falls back to the default, as does a missing one.
     */
    override fun getRekordboxLibraryPath(): String? =
        settings.getStringOrNull(REKORDBOX_LIB_KEY)?.takeIf { it.isNotBlank() }?.let { normalizeDatabaseDirectory(it) }
            ?: PreferencesRepository.DEFAULT_REKORDBOX_LIB_PATH

    override fun setRekordboxLibraryPath(path: String) {
        settings.putString(REKORDBOX_LIB_KEY, normalizeDatabaseDirectory(path))
    }

    override fun getMasterDbPath(): String {
        // Tolerant of stored values as either a directory or the full file path.
        val base = normalizeDatabaseDirectory(getRekordboxLibraryPath() ?: PreferencesRepository.DEFAULT_REKORDBOX_LIB_PATH)
        // Accepts either form: "/x/master.db" is kept, "/x/lib/" becomes "/x/lib/master.db".
        return if (base.endsWith("/master.db")) {
            base
        } else {
            "${base.trimEnd('/')}/master.db"
        }
    }

    /**
     * Fixed value; no setting is read.
     */
    override fun getBpmRerunBatchSize(): Int = Int.MAX_VALUE

    override fun getSpotifyAccessToken(): String? = settings.getStringOrNull(SPOTIFY_ACCESS_KEY)

    override fun setSpotifyAccessToken(value: String?) {
        if (value == null) settings.remove(SPOTIFY_ACCESS_KEY) else settings.putString(SPOTIFY_ACCESS_KEY, value)
    }

    override fun getSpotifyRefreshToken(): String? = settings.getStringOrNull(SPOTIFY_REFRESH_KEY)

    /**
     * Of the Spotify values, only the refresh token and display name are passed to the roaming
     * sync; the access token, expiry and verifier stay local.
     */
    override fun setSpotifyRefreshToken(value: String?) {
        if (value == null) settings.remove(SPOTIFY_REFRESH_KEY) else settings.putString(SPOTIFY_REFRESH_KEY, value)
        syncIfRoamingEnabled(SPOTIFY_REFRESH_KEY)
    }

    override fun getSpotifyExpiresAt(): Long? = settings.getLongOrNull(SPOTIFY_EXPIRES_KEY)

    override fun setSpotifyExpiresAt(value: Long?) {
        if (value == null) settings.remove(SPOTIFY_EXPIRES_KEY) else settings.putLong(SPOTIFY_EXPIRES_KEY, value)
    }

    override fun getSpotifyDisplayName(): String? = settings.getStringOrNull(SPOTIFY_NAME_KEY)

    override fun setSpotifyDisplayName(value: String?) {
        if (value == null) settings.remove(SPOTIFY_NAME_KEY) else settings.putString(SPOTIFY_NAME_KEY, value)
        syncIfRoamingEnabled(SPOTIFY_NAME_KEY)
    }

    override fun getSpotifyCodeVerifier(): String? = settings.getStringOrNull(SPOTIFY_VERIFIER_KEY)

    override fun setSpotifyCodeVerifier(verifier: String?) {
        if (verifier == null) settings.remove(SPOTIFY_VERIFIER_KEY) else settings.putString(SPOTIFY_VERIFIER_KEY, verifier)
    }

}
