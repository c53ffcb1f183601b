package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** Authored data for one panoramic surface. */
@Serializable
data class Surface(
  val id: String,
  val name: String,
  /** Display and camera model of the surface. */
  val kind: SurfaceKind,
  /** Optional geographic bounds. */
  val frame: GeoBounds? = null,
  /** Optional planar world bounds. */
  val planarFrame: WorldRect? = null,

  /** Per-surface scale basis for measurements. */
  val worldWidth: Double = 1000.0,

  /** How outliers move for this surface. */
  val outlierPolicy: OutlierPolicy = OutlierPolicy.INSET,
  /** Optional backdrop for this surface. */
  val background: SurfaceBackground? = null,
)
