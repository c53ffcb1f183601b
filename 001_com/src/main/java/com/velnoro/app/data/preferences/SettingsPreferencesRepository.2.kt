package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.russhwolf.settings.set
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.music.platform.BandcampSyncLists
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Implementation of PreferencesRepository using multiplatform-settings.
 */
class SettingsPreferencesRepository(
    private val settings: Settings,
) : PreferencesRepository {

    @Volatile private var initialized = false

    // Current Bandcamp sync lists, seeded from the stored settings
    private val bandcampSyncListsState: MutableStateFlow<BandcampSyncLists> =
        MutableStateFlow(getBandcampSyncLists())

    // -------------------------------------------------------------------------
    // Apple Music
    // -------------------------------------------------------------------------

    override fun getAppleMusicUserToken(): String? =
        settings.getStringOrNull("applemusic.userToken")

    override fun setAppleMusicUserToken(value: String?) {
        // A null value removes the key rather than storing a placeholder, so the getter returns
        // null again. The user token is written locally only and is never passed to
        // syncIfRoamingEnabled.
        if (value == null) settings.remove("applemusic.userToken") else settings["applemusic.userToken"] = value
    }

    override fun getAppleMusicUserId(): String? =
        settings.getStringOrNull("applemusic.userId")

    override fun setAppleMusicUserId(value: String?) {
        if (value == null) settings.remove("applemusic.userId") else settings["applemusic.userId"] = value
        // The sync call runs after the write, including after a removal, so it sees the value just
        // stored for this key.
        syncIfRoamingEnabled("applemusic.userId")
    }

    override fun getAppleMusicDisplayName(): String? =
        settings.getStringOrNull("applemusic.displayName")

    override fun setAppleMusicDisplayName(value: String?) {
        if (value == null) settings.remove("applemusic.displayName") else settings["applemusic.displayName"] = value
        syncIfRoamingEnabled("applemusic.displayName")
    }

    override fun getAppleMusicStorefront(): String? =
        settings.getStringOrNull("applemusic.storefront")

    override fun setAppleMusicStorefront(value: String?) {
        if (value == null) settings.remove("applemusic.storefront") else settings["applemusic.storefront"] = value
        syncIfRoamingEnabled("applemusic.storefront")
    }

    // -------------------------------------------------------------------------
    // YouTube
    // -------------------------------------------------------------------------

    override fun getYoutubeAccessToken(): String? =
        settings.getStringOrNull("youtube.accessToken")

    override fun setYoutubeAccessToken(value: String?) {
        // Unlike the refresh token below, the access token is never passed to
        // syncIfRoamingEnabled.
        if (value == null) settings.remove("youtube.accessToken") else settings["youtube.accessToken"] = value
    }

    override fun getYoutubeRefreshToken(): String? =
        settings.getStringOrNull("youtube.refreshToken")

    override fun setYoutubeRefreshToken(value: String?) {
        if (value == null) settings.remove("youtube.refreshToken") else settings["youtube.refreshToken"] = value
        syncIfRoamingEnabled("youtube.refreshToken")
    }

    override fun getYoutubeExpiresAt(): Long? =
        settings.getLongOrNull("youtube.expiresAt")

    override fun setYoutubeExpiresAt(value: Long?) {
        // Removing on null makes getLongOrNull return null instead of a zero timestamp. Like the
        // access token, this value is never synced.
        if (value == null) settings.remove("youtube.expiresAt") else settings["youtube.expiresAt"] = value
    }

}
