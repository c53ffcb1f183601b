package com.velnoro.p3.api.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where this build was distributed; [wire] is its name in the billing API. */
@Serializable
enum class DistributionChannel(val wire: String) {
    @SerialName("ios_app_store") IOS_APP_STORE("ios_app_store"),
    @SerialName("android_play") ANDROID_PLAY("android_play"),
    @SerialName("web") WEB("web"),
    @SerialName("desktop_direct") DESKTOP_DIRECT("desktop_direct"),
    @SerialName("desktop_mac_app_store") DESKTOP_MAC_APP_STORE("desktop_mac_app_store"),
    @SerialName("desktop_windows_store") DESKTOP_WINDOWS_STORE("desktop_windows_store");

    /** Channels that check out on the web, where one-off contributions can be sold. */
    val sellsContributions: Boolean
        get() = this == DESKTOP_DIRECT || this == DESKTOP_WINDOWS_STORE || this == WEB
}
