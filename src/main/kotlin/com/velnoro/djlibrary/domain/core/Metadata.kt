package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

/** One metadata key/value pair. */
@Serializable data class Metadata(val key: String, val value: String)
