package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Kind of list on a platform account, identified by its string [value].
 */
@Serializable
@JvmInline
value class PlatformListKind(val value: String)
