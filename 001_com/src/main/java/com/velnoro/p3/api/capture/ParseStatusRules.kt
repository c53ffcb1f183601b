package com.velnoro.p3.api.capture

object ParseStatusRules {
    /**
     * Exact, case-sensitive match; null or any other status counts as not in progress.
     */
    fun isInProgress(status: String?): Boolean =
        status == "pending" || status == "parsing" || status == "awaiting_device"
}
