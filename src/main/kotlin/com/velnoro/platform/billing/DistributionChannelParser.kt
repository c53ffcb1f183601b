package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.DistributionChannel

/**
 * Parses a wire value or enum name into a [DistributionChannel].
 * Returns null for absent/unrecognized values.
 */
internal fun parseDistributionChannel(raw: String?): DistributionChannel? {
    if (raw.isNullOrBlank()) return null
    return DistributionChannel.entries.firstOrNull {
        // raw is lowercased before the wire check, while names match ignoring case.
        it.wire == raw.lowercase() || it.name.equals(raw, ignoreCase = true)
    }
}
