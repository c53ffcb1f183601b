package com.velnoro.p3.api.playon

import kotlinx.serialization.Serializable

/** A device that takes part in Play On: its id, its name and its platform ("desktop", "ios", "android"). */
@Serializable
data class PlayOnDeviceDto(
    val deviceId: String,
    val name: String? = null,
    val platform: String,
)
