/*
 * Holds six ascending seek step values and builds bandcamp: URIs from trimmed strings.
 */
package com.velnoro.p3.domain.playback.cache

import kotlin.text.trim

val seekSteps = listOf(
    500_000_000L, 1_000_000_000L, 2_000_000_000L,
    5_000_000_000L, 10_000_000_000L, 20_000_000_000L
)

fun String.toBandcampUri(): String = "bandcamp:${trim()}"
