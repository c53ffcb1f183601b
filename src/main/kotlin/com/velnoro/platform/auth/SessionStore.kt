/*
 * Keeps the signed-in session's tokens, user id and email in Settings under fixed keys; each
 * property reads the stored value on every access, so it reflects the latest save or clear.
 */
package com.velnoro.platform.auth

import com.russhwolf.settings.Settings

class SessionStore(private val settings: Settings) {

    val accessToken: String?
        get() = settings.getStringOrNull(KEY_ACCESS_TOKEN)

    val refreshToken: String?
        get() = settings.getStringOrNull(KEY_REFRESH_TOKEN)

    val userId: String?
        get() = settings.getStringOrNull(KEY_USER_ID)

    val email: String?
        get() = settings.getStringOrNull(KEY_EMAIL)

    /**
     * Overwrites all four keys; a null email removes the stored one, so an earlier account's email
     * does not outlive a new session.
     */
    fun saveSession(accessToken: String, refreshToken: String, userId: String, email: String?) {
        settings.putString(KEY_ACCESS_TOKEN, accessToken)
        settings.putString(KEY_REFRESH_TOKEN, refreshToken)
        settings.putString(KEY_USER_ID, userId)
        if (email != null) {
            settings.putString(KEY_EMAIL, email)
        } else {
            settings.remove(KEY_EMAIL)
        }
    }

    /**
     * Removes every key that saveSession writes, so all four properties read null afterwards.
     */
    fun clearSession() {
        settings.remove(KEY_ACCESS_TOKEN)
        settings.remove(KEY_REFRESH_TOKEN)
        settings.remove(KEY_USER_ID)
        settings.remove(KEY_EMAIL)
    }

    private companion object {
        private const val KEY_ACCESS_TOKEN = "tangle_access_token"
        private const val KEY_REFRESH_TOKEN = "tangle_refresh_token"
        private const val KEY_USER_ID = "tangle_user_id"
        private const val KEY_EMAIL = "tangle_email"
    }
}
