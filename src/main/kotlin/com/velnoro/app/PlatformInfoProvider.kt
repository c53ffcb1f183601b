/*
 * Supplies JavaPlatformInfo as the DeviceInfo for the running JVM.
 */
package com.velnoro.app

fun createPlatformInfo(): DeviceInfo = JavaPlatformInfo()
