package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType

// Stores app preferences in Settings.
// Members used here and declared elsewhere in the class:
//   private fun syncIfRoamingEnabled(key: String)
//   private fun publishChange(key: String)
class SettingsPreferencesRepository(
    private val settings: Settings,
) : PreferencesRepository {
    @Volatile
    private var initialized = false

    override fun getAccessToken(): String? = settings.getStringOrNull(ACCESS_TOKEN_KEY)

    override fun setAccessToken(value: String?) {
        // Null removes the key rather than storing a value, so the getter returns null again.
        if (value == null) {
            settings.remove(ACCESS_TOKEN_KEY)
        } else {
            settings.putString(ACCESS_TOKEN_KEY, value)
        }
    }

    override fun getRefreshToken(): String? = settings.getStringOrNull(REFRESH_TOKEN_KEY)

    override fun setRefreshToken(value: String?) {
        if (value == null) {
            settings.remove(REFRESH_TOKEN_KEY)
        } else {
            settings.putString(REFRESH_TOKEN_KEY, value)
        }
        // Sync runs after the write so it sees the new value or its removal. Of the values set
        // here, only refresh token, username and display name are synced; access token, expiry and
        // code verifier are not.
        syncIfRoamingEnabled(REFRESH_TOKEN_KEY)
    }

    override fun getExpiresAt(): Long? = settings.getLongOrNull(EXPIRES_AT_KEY)

    override fun setExpiresAt(value: Long?) {
        if (value == null) {
            settings.remove(EXPIRES_AT_KEY)
        } else {
            settings.putLong(EXPIRES_AT_KEY, value)
        }
    }

    override fun getUsername(): String? = settings.getStringOrNull(USERNAME_KEY)

    override fun setUsername(value: String?) {
        if (value == null) {
            settings.remove(USERNAME_KEY)
        } else {
            settings.putString(USERNAME_KEY, value)
        }
        syncIfRoamingEnabled(USERNAME_KEY)
    }

    override fun getCodeVerifier(): String? = settings.getStringOrNull(CODE_VERIFIER_KEY)

    override fun setCodeVerifier(value: String?) {
        if (value == null) {
            settings.remove(CODE_VERIFIER_KEY)
        } else {
            settings.putString(CODE_VERIFIER_KEY, value)
        }
    }

    override fun getSourceValue(type: SourceType): String? {
        val key = SourceKeys.getSourceKey(type) ?: return null
        return settings.getStringOrNull(key)
    }

    override fun setSourceValue(type: SourceType, value: String?) {
        // A type with no key is ignored: nothing is stored or synced, and getSourceValue returns
        // null for it.
        val key = SourceKeys.getSourceKey(type) ?: return
        if (value == null) {
            settings.remove(key)
        } else {
            settings.putString(key, value)
        }
        // Rekordbox values go through publishChange only, never roaming sync; every other mapped
        // source is synced instead.
        if (type == SourceType.Rekordbox) {
            publishChange(key)
        } else {
            syncIfRoamingEnabled(key)
        }
    }

    override fun getDisplayName(): String? = settings.getStringOrNull(DISPLAY_NAME_KEY)

    override fun setDisplayName(value: String?) {
        if (value == null) {
            settings.remove(DISPLAY_NAME_KEY)
        } else {
            settings.putString(DISPLAY_NAME_KEY, value)
        }
        syncIfRoamingEnabled(DISPLAY_NAME_KEY)
    }

    /**
     * These strings are the stored keys; changing one leaves values saved under the old key
     * unread.
     */
    private companion object {
        const val ACCESS_TOKEN_KEY = "soundcloud.accessToken"
        const val REFRESH_TOKEN_KEY = "soundcloud.refreshToken"
        const val EXPIRES_AT_KEY = "soundcloud.expiresAt"
        const val USERNAME_KEY = "soundcloud.username"
        const val CODE_VERIFIER_KEY = "soundcloud.codeVerifier"
        const val DISPLAY_NAME_KEY = "youtube.displayName"
    }
}
