package com.velnoro.p3.api.capture

object CaptureRouting {

    /**
     * Null, blank or unknown modes fall back to FULL; matching ignores case and surrounding
     * whitespace.
     */
    fun normalizeMode(mode: String?): String {
        val m = mode?.trim().orEmpty()
        return when {
            m.equals("NONE", ignoreCase = true) -> "NONE"
            m.equals("CLASSIFY", ignoreCase = true) -> "CLASSIFY"
            else -> "FULL"
        }
    }

    /** True when the normalized mode is NONE or CLASSIFY. */
    fun isLimited(mode: String?): Boolean {
        val n = normalizeMode(mode)
        return n == "NONE" || n == "CLASSIFY"
    }

    /** The FULL route needs the post's video as evidence. */
    fun wantsInstagramVideoEvidence(route: String): Boolean = normalizeMode(route) == "FULL"
}
