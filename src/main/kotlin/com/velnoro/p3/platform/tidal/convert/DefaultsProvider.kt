/*
 * Returns a Logger2 from Logger2.logger() on every environment() call, uncached.
 */
@file:JvmName("DefaultsProvider")

package com.velnoro.p3.platform.tidal.convert

import com.velnoro.p3.logging.Logger2

private fun buildEnvironment(): Logger2 = Logger2.logger()

fun environment(): Logger2 = buildEnvironment()
