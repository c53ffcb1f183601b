/*
 * Serializable payload with a single error string, visible only within this module.
 */
package com.velnoro.p3.platform.sync.collection

import kotlinx.serialization.Serializable

@Serializable
internal data class UpgradeRequiredResponse(val error: String)
