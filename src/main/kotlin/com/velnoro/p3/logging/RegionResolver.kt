/*
 * Picks a two-letter region out of a locale tag such as "zh_Hant_TW", returning "US" for a null,
 * empty or region-less tag.
 */
package com.velnoro.p3.logging

import java.util.Locale

internal object RegionResolver {
    private val supportedLanguages =
        setOf(
            "en",
            "zh",
            "ja",
            "ko",
            "hi",
            "und",
            "mul",
        )

    fun regionFromTag(tag: String?): String {
        val normalized = (tag ?: "").trim().replace('_', '-')
        val parts =
            normalized
                .split('-')
                .map { it.trim() }
                .filter { it.isNotEmpty() }

        if (parts.isEmpty()) return "US"

        // Scans from the end for the last two-letter alphabetic part that isn't in
        // supportedLanguages. "zh_Hant_TW" gives "TW" and "en" gives "US", but a bare "fr" is
        // taken as a region and gives "FR".
        val candidate =
            parts.asReversed().firstOrNull { part ->
                isRegionCode(part)
            } ?: return "US"

        // Locale.ROOT keeps the upper-casing independent of the default locale.
        return candidate.uppercase(Locale.ROOT)
    }

    private fun isRegionCode(part: String): Boolean {
        if (part.length != 2) return false
        if (!part.all { it.isLetter() }) return false
        val normalized = part.lowercase(Locale.ROOT)
        return !supportedLanguages.contains(normalized)
    }
}
