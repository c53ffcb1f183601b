package com.velnoro.platform.bandcampdownloads

// The download formats known to the app. Their order is also the fallback
// preference order used by pickFormatKey.
object BandcampFormats {
    data class Format(
        val key: String,
        val label: String,
        val extension: String,
    )

    /**
     * Keys must stay unique, because FORMATS_BY_KEY keeps only the last entry for a repeated key.
     */
    val FORMATS: List<Format> =
        listOf(
            Format("mp3-v0", "MP3 V0", "mp3"),
            Format("mp3-320", "MP3 320", "mp3"),
            Format("flac", "FLAC", "flac"),
            Format("aac-hi", "AAC", "m4a"),
            Format("vorbis", "Ogg Vorbis", "ogg"),
            Format("alac", "ALAC", "m4a"),
            Format("wav", "WAV", "wav"),
            Format("aiff-lossless", "AIFF", "aiff"),
        )

    // Format keys are stored as a comma-separated string; parsing and joining
    // keep only keys known here.
    private val FORMATS_BY_KEY = FORMATS.associateBy { it.key }

    /**
     * Null or blank input gives an empty list. Unknown keys and repeats are dropped, so "
     * flac,foo,flac" gives [flac].
     */
    fun parseFormatKeys(raw: String?): List<String> =
        (raw ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it in FORMATS_BY_KEY }
            .distinct()

    /**
     * Gives null rather than an empty string when no known key remains. Parsing the result gives
     * back the known, distinct keys.
     */
    fun joinFormatKeys(keys: List<String>): String? =
        keys
            .filter { it in FORMATS_BY_KEY }
            .distinct()
            .takeIf { it.isNotEmpty() }
            ?.joinToString(",")

    // Falls back to the single format field, if it is a known key, when the
    // format list is empty.
    fun filterFormatKeys(
        formatKeys: List<String>,
        format: String?,
    ): List<String> = formatKeys.ifEmpty { listOfNotNull(format?.takeIf { it in FORMATS_BY_KEY }) }

    // Picks the format to download from the set of available formats.
    // Preference order: requested format (if available) > first enabled
    // format that is available > the last selected format (if available) >
    // first available format in FORMATS order > any available format.
    fun pickFormatKey(
        available: Set<String>,
        requested: String?,
        enabledFormatKeys: List<String>,
        lastSelectedFormat: String?,
    ): String? {
        // A requested format wins even when it is not among the enabled ones.
        if (requested != null && requested in available) return requested
        val firstEnabled = enabledFormatKeys.firstOrNull { it in available }
        if (firstEnabled != null) return firstEnabled
        if (lastSelectedFormat != null && lastSelectedFormat in available) return lastSelectedFormat
        // Keys unknown here are only reached by the final fallback, which follows the set's
        // iteration order.
        val bandcampFirst = FORMATS.map { it.key }.firstOrNull { it in available }
        if (bandcampFirst != null) return bandcampFirst
        // Null only when available is empty.
        return available.firstOrNull()
    }
}
