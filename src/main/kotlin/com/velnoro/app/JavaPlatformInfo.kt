/*
 * Reports the running JVM's version and an enabled flag as DeviceInfo.
 */
package com.velnoro.app

class JavaPlatformInfo : DeviceInfo {
    override val javaVersion: String = "Java ${System.getProperty("java.version")}"
    override val isEnabled: Boolean = true
}
