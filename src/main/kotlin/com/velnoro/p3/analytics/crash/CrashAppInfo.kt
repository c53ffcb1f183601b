package com.velnoro.p3.analytics.crash

/** App and host facts sent with every `$exception` event; [buildId] is left out when null. */
internal data class CrashAppInfo(
    val buildId: String?,
    val appVersion: String,
    val distributionChannel: String,
    val osName: String,
    val osVersion: String,
    val osArch: String,
    val javaVersion: String,
)
