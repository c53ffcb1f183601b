package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/**
 * Provider-tagged track reference for inter-user exchange: `source` names
 * the provider, `id` is the track's id at that provider, and `url` is an
 * optional link to it.
 */
@Serializable
data class SharedTrackRef(
  val source: String,
  val id: String,
  val url: String? = null,
)
