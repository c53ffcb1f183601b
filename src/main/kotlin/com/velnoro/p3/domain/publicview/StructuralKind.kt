package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** The kind of a Structural as the published data names it. */
@Serializable
@JvmInline
value class StructuralKind(val value: String)
