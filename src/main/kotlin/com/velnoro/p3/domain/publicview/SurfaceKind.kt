package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** The kind of a Surface as the published data names it. */
@Serializable
@JvmInline
value class SurfaceKind(val value: String)
