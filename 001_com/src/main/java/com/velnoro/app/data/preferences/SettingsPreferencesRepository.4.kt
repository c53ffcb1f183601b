package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.russhwolf.settings.get
import com.russhwolf.settings.set
import com.velnoro.p3.domain.PreferencesRepository

/**
 * Null arguments to the Bandcamp setters remove the key, so the matching getter returns null
 * again. The fan id, username, private items, download formats and preferred format setters call
 * publishChange with the key they wrote. The onboarding and audio cache setters do not.
 */
internal class SettingsPreferencesRepository(
    private val settings: Settings
) : PreferencesRepository {

    override fun isOnboardingCompleted(): Boolean {
        // False until a value has been stored.
        return settings.getBoolean(KEY_ONBOARDING_COMPLETED, false)
    }

    override fun setOnboardingCompleted(completed: Boolean) {
        settings.putBoolean(KEY_ONBOARDING_COMPLETED, completed)
    }

    override fun setBandcampFanId(fanId: Long?) {
        if (fanId == null) settings.remove(KEY_BANDCAMP_FAN_ID) else settings[KEY_BANDCAMP_FAN_ID] = fanId
        publishChange(KEY_BANDCAMP_FAN_ID)
    }

    override fun setBandcampUsername(username: String?) {
        if (username == null) settings.remove(KEY_BANDCAMP_USERNAME)
        else settings[KEY_BANDCAMP_USERNAME] = username

        publishChange(KEY_BANDCAMP_USERNAME)
    }

    override fun getBandcampFanId(): Long? = settings[KEY_BANDCAMP_FAN_ID]

    override fun getBandcampUsername(): String? = settings[KEY_BANDCAMP_USERNAME]

    override fun setBandcampPrivateItems(items: String?) {
        if (items == null) settings.remove(KEY_BANDCAMP_PRIVATE_ITEMS)
        else settings[KEY_BANDCAMP_PRIVATE_ITEMS] = items
        publishChange(KEY_BANDCAMP_PRIVATE_ITEMS)
    }

    override fun getBandcampPrivateItems(): String? = settings[KEY_BANDCAMP_PRIVATE_ITEMS]

    override fun getBandcampDownloadFormats(): String? = settings[KEY_BANDCAMP_DOWNLOAD_FORMATS]

    override fun setBandcampDownloadFormats(formats: String?) {
        if (formats == null) settings.remove(KEY_BANDCAMP_DOWNLOAD_FORMATS)
        else settings[KEY_BANDCAMP_DOWNLOAD_FORMATS] = formats
        publishChange(KEY_BANDCAMP_DOWNLOAD_FORMATS)
    }

    override fun getBandcampPreferredFormat(): String? = settings.getStringOrNull(KEY_BANDCAMP_PREFERRED_FORMAT)

    override fun setBandcampPreferredFormat(format: String?) {
        // Unchanged value: no write and no change notification
        if (getBandcampPreferredFormat() == format) return
        if (format == null) settings.remove(KEY_BANDCAMP_PREFERRED_FORMAT)
        else settings.putString(KEY_BANDCAMP_PREFERRED_FORMAT, format)
        publishChange(KEY_BANDCAMP_PREFERRED_FORMAT)
    }

    /**
     * True when the key was never written.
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
     * Any value is stored, including zero or negative. The getter then reports the default
     * instead, so storing 0 reads back as 2_000_000_000.
     */
    override fun setBandcampAudioCacheMaxBytes(bytes: Long) {
        settings.putLong(KEY_BANDCAMP_AUDIO_CACHE_MAX_BYTES, bytes)
    }

    override fun getBandcampAutoDownloadDevice(): String? = settings[KEY_BANDCAMP_AUTO_DOWNLOAD_DEVICE]

    /**
     * These strings are the stored key names. Renaming one leaves values saved under the old name
     * unread, and its getter falls back to null or its default.
     */
    companion object {
        private const val KEY_ONBOARDING_COMPLETED = "onboarding.completed"
        private const val KEY_BANDCAMP_FAN_ID = "bandcamp.fanId"
        private const val KEY_BANDCAMP_USERNAME = "bandcamp.username"
        private const val KEY_BANDCAMP_AUDIO_CACHE_ENABLED = "bandcamp.audio_cache.enabled"
        private const val KEY_BANDCAMP_AUDIO_CACHE_MAX_BYTES = "bandcamp.audio_cache.max_bytes"
        private const val KEY_BANDCAMP_PRIVATE_ITEMS = "bandcamp.privateItems"
        private const val KEY_BANDCAMP_DOWNLOAD_FORMATS = "bandcamp.downloadFormats"
        private const val KEY_BANDCAMP_PREFERRED_FORMAT = "bandcamp.preferredFormat"
        private const val KEY_BANDCAMP_AUTO_DOWNLOAD_DEVICE = "bandcamp.autoDownloadDevice"
    }
}
