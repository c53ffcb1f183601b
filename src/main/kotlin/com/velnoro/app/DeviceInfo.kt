package com.velnoro.app

/**
 * What the running platform reports about itself. On this JVM-only build the platform and OS
 * names are the Java version text, so callers that look for "Android" or "iOS" see neither.
 */
interface DeviceInfo {
    val javaVersion: String
    val isEnabled: Boolean
    val platformName: String get() = javaVersion
    val osName: String get() = javaVersion
}
