package com.velnoro.p3.platform.browserextension

import kotlinx.serialization.Serializable

/**
 * Response carrying a handoff code.
 */
@Serializable
internal data class HandoffResponse(val code: String)
