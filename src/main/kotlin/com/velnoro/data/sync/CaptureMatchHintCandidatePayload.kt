/*
 * Serializable record describing one candidate match found on a platform.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Decoding requires platform, idAtSource and title; omitted fields take their defaults.
 */
@Serializable
data class CaptureMatchHintCandidatePayload(
  val platform: String,
  val idAtSource: String,
  val title: String,
  val artists: List<String> = emptyList(),
  val url: String? = null,
  val isrc: String? = null,
  val score: Double = 0.0,
  val artworkUrl: String? = null,
  val bandId: Long? = null,
)
