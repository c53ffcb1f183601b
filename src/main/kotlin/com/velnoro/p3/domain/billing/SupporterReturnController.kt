/*
 * Parses supporter return deep links into a SupporterReturnStatus and exposes the latest one as a
 * StateFlow; handleLink stores what parseStatus returns, and clearStatus lets the UI reset it once
 * shown.
 */
package com.velnoro.p3.domain.billing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Parses and holds supporter return links so the UI can show their status.
 *
 * The expected links look like:
 * - `tangle://supporter/return?status=<status>`
 * - `tangle-dev://supporter/return?status=<status>`
 */
class SupporterReturnController {
    private val mutableStatus = MutableStateFlow<SupporterReturnStatus?>(null)
    val status: StateFlow<SupporterReturnStatus?> = mutableStatus.asStateFlow()

    fun handleLink(rawLink: String): Boolean {
        // Unknown statuses parse to PENDING, so true here means the scheme and path matched.
        val status = Companion.parseStatus(rawLink) ?: return false
        mutableStatus.value = status
        return true
    }

    fun clearStatus(expected: SupporterReturnStatus) {
        // Clears only while the value still equals expected, keeping any different status a newer
        // link has set.
        mutableStatus.compareAndSet(expect = expected, update = null)
    }

    companion object {
        private val schemes = setOf("tangle", "tangle-dev")

        fun parseStatus(rawLink: String): SupporterReturnStatus? {
            val trimmed = rawLink.trim()
            // A link without "://" gives an empty scheme, which is rejected.
            val scheme = trimmed.substringBefore("://", missingDelimiterValue = "").lowercase()
            if (scheme !in schemes) return null

            val withoutScheme = trimmed.substringAfter("://")
            val host = withoutScheme.substringBefore('?').substringBefore('#')
            // This check is case-sensitive, and trailing slashes are allowed.
            if (host.trimEnd('/') != "supporter/return") return null

            val query = trimmed.substringAfter('?', missingDelimiterValue = "")
            val params =
                query.split('&')
                    .mapNotNull { part ->
                        if (!part.startsWith("status=")) return@mapNotNull null
                        part.substringAfter('=')
                    }

            // Only the first status parameter counts; missing, unmatched or fragment-suffixed
            // values such as "abc#top" become PENDING.
            val rawStatus = params.firstOrNull() ?: return SupporterReturnStatus.PENDING
            return SupporterReturnStatus.entries
                .firstOrNull { it.name.equals(rawStatus, ignoreCase = true) }
                ?: SupporterReturnStatus.PENDING
        }
    }
}
