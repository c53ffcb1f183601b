/*
 * Three outcomes of a restore: completed with a payload, unavailable, or cancelled.
 */
package com.velnoro.platform.billing

sealed interface RestoreResult {
    data class Completed(val restorePayload: String) : RestoreResult
    data class Unavailable(val message: String) : RestoreResult
    data class Cancelled(val reason: String? = null) : RestoreResult
}
