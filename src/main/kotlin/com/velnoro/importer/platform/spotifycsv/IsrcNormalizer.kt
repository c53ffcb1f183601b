package com.velnoro.importer.platform.spotifycsv

/**
 * Normalize ISRCs to uppercase with separators stripped, then validate the
 * normalized value against a strict pattern.
 */
object IsrcNormalizer {
    /**
     * Strict ISRC pattern. Matches the 12-character ISRC layout:
     *   `CC` (2 alpha country) + `XXX` (3 alphanumeric registrant) +
     *   `NNNNNNN` (7 numeric year + designation).
     */
    private val ISRC_PATTERN = Regex("^[A-Z]{2}[A-Z0-9]{3}[0-9]{7}$")

    /**
     * Reduce [raw] to its canonical form (uppercase, all separators
     * stripped). Returns the normalized string regardless of pattern
     * match — the caller decides whether the normalized value validates
     * against [ISRC_PATTERN].
     *
     * "Separators" here means anything that isn't an ASCII letter or digit.
     */
    fun normalize(raw: String): String {
        val sb = StringBuilder(raw.length)
        for (ch in raw) {
            // Only ASCII letters and digits survive, so accented or full-width characters are
            // dropped rather than mapped. For example, "us-abc-12-34567" becomes "USABC1234567".
            if ((ch in 'a'..'z') || (ch in 'A'..'Z') || (ch in '0'..'9')) {
                sb.append(ch.uppercaseChar())
            }
        }
        return sb.toString()
    }

    /**
     * Normalize [raw] and return the normalized form if it matches
     * [ISRC_PATTERN], otherwise `null`.
     *
     * Blank input, or input that normalizes to nothing, returns `null`.
     */
    fun validate(raw: String): String? {
        if (raw.isBlank()) return null
        val normalized = normalize(raw)
        // Input such as "--" is not blank but normalizes to an empty string, so it is rejected
        // here before the pattern is tried.
        if (normalized.isEmpty()) return null
        return if (ISRC_PATTERN.matches(normalized)) normalized else null
    }
}
