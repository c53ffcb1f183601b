package com.velnoro.p3.api.capture

object ParseStatusRules {
    /**
     * Exact, case-sensitive match; null or any other status counts as not in progress.
     */
    fun isInProgress(status: String?): Boolean =
        status == "pending" || status == "parsing" || status == "awaiting_device"

    /** Any known status that is no longer in progress ("parsed", "failed", …) has finished. */
    fun isFinished(status: String?): Boolean = status != null && !isInProgress(status)

    /** A parse in a terminal state runs no further on its own. */
    fun isParseTerminal(status: String?): Boolean = isFinished(status)
}
