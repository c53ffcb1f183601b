/*
 * Persists the live-write flag and a confirmed agent, kept as its key() string, in the given
 * Settings.
 */
package com.velnoro.platform.rekordbox.live

import com.russhwolf.settings.Settings

class LiveWriteSettings(
    private val settings: Settings,
) {
    private companion object {
        private const val KEY_ENABLED = "rekordbox.liveWrite.enabled"
        private const val KEY_VERSION_PAIR = "rekordbox.liveWrite.confirmedVersionPair"
    }

    /**
     * Defaults to disabled if never stored.
     */
    fun isLiveWriteEnabled(): Boolean = settings.getBoolean(KEY_ENABLED, false)

    fun setLiveWriteEnabled(v: Boolean) {
        settings.putBoolean(KEY_ENABLED, v)
    }

    /**
     * Passes null to RekordboxAgent.parse when no pair is stored.
     */
    fun getConfirmedVersionPair(): RekordboxAgent? = RekordboxAgent.parse(settings.getStringOrNull(KEY_VERSION_PAIR))

    /**
     * Null removes the stored pair.
     */
    fun setConfirmedVersionPair(agent: RekordboxAgent?) =
        if (agent == null) {
            settings.remove(KEY_VERSION_PAIR)
        } else {
            settings.putString(KEY_VERSION_PAIR, agent.key())
        }
}
