package com.velnoro.p3.platform.browserextension

import kotlinx.serialization.Serializable

/**
 * Request body carrying the user code to approve.
 */
@Serializable
internal data class ApproveRequest(val userCode: String)
