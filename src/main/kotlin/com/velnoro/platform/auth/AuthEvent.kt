package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import kotlinx.serialization.json.JsonElement

/**
 * Sealed, so a `when` over AuthEvent without an else branch must list every subtype, and adding an
 * event makes each such `when` handle it.
 */
sealed interface AuthEvent {
    /**
     * The user's tier changed; carries the new tier.
     */
    data class EntitlementChanged(val tier: UserTier) : AuthEvent

    /** The event stream connected. */
    data object Connected : AuthEvent

    /** A shared playlist changed; carries its id and new version. */
    data class SharedPlaylistChanged(val playlistId: String, val version: Long) : AuthEvent

    /** A download job was queued for [deviceId]. */
    data class DownloadJobQueued(val deviceId: String, val jobId: String) : AuthEvent

    /** A download job for [deviceId] was cancelled. */
    data class DownloadJobCancelled(val deviceId: String, val jobId: String) : AuthEvent

    /** A third-party platform grant's state changed. */
    data class PlatformGrantChanged(
        val platform: String,
        val grantVersion: Long,
        val status: String?,
    ) : AuthEvent

    /** A browser session changed; [revision] may be absent. */
    data class BrowserSessionChanged(val revision: Long?) : AuthEvent

    /** Carries the full current list of PlayOn devices. */
    data class PlayOnDevicesChanged(val devices: List<PlayOnDeviceDto>) : AuthEvent

    /** A PlayOn message with its raw JSON [body], received from [from]. */
    data class PlayOnReceived(
        val from: String,
        val body: JsonElement,
    ) : AuthEvent
}
