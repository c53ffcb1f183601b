package com.velnoro.p3.domain.publicview.curation

import kotlinx.serialization.Serializable

/** The kind of a curated list as the published data names it. */
@Serializable
@JvmInline
value class CuratedListKind(val value: String)
