package com.velnoro.p3.api.keychain

import kotlinx.serialization.Serializable

/**
 * JSON message announcing that a platform grant changed. Carries the
 * platform, its grant version and an optional status.
 */
@Serializable
data class PlatformGrantChangedMessage(
    /** Defaults to [TYPE] and is omitted on encoding when it has that value. */
    val type: String = TYPE,
    val platform: String,
    val grantVersion: Long,
    val status: String? = null,
) {
    companion object {
        /**
         * Default for [type]; changing it changes what a message without a type field decodes to.
         */
        const val TYPE = "platform_grant_changed"
    }
}
