package com.velnoro.platform.bandcampdownloads

/**
 * Plans where downloaded archive entries go on disk, the way a human expects:
 * `Artist/Album/track.ext`. Does no file I/O itself.
 */
object FilePlacer {
    /** One destination entry: where to place [entryName] from the archive under [relativePath]. */
    data class Placement(
        val entryName: String,
        val relativePath: List<String>,
        val trackNumber: Int?,
    )

    private val AUDIO_EXTENSIONS =
        setOf("mp3", "flac", "m4a", "ogg", "wav", "aiff", "aif", "alac", "aac")
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png")

    /**
     * Plans the destination for every entry worth keeping. With [includeTracks] the whole
     * tree is `Artist/Album/…` (audio plus artwork); without, audio goes flat to
     * `Artist/Album.ext` and artwork is skipped. Path segments are sanitized, and an entry
     * whose path was already planned is dropped.
     */
    fun planPlacements(
        entryNames: List<String>,
        artist: String,
        album: String,
        includeTracks: Boolean,
    ): List<Placement> {
        /**
         * The fallbacks keep the segment non-empty when sanitizing removes the whole name, e.g.
         * "..." or "/".
         */
        val safeArtist = sanitizeName(artist).ifEmpty { "Unknown Artist" }
        val safeAlbum = sanitizeName(album).ifEmpty { "Unknown Album" }
        val placements = entryNames.mapNotNull { entryName ->
            val fileName = entryName.substringAfterLast('/').substringAfterLast('\\')
            // A name without a dot gets an empty extension, which matches no set, so the entry is
            // dropped.
            val ext = fileName.substringAfterLast('.', "").lowercase()
            val stem = fileName.substringBeforeLast('.')
            when {
                ext in AUDIO_EXTENSIONS && includeTracks -> {
                    // Matches at the start or after " - ", e.g. "Artist - 03 Song" gives track 3
                    // and title "Song".
                    val match = TRACK_NUMBERED_NAME.find(stem)
                    val trackNumber = match?.groupValues?.get(1)?.toIntOrNull()
                    val title = match?.groupValues?.get(2) ?: stem
                    // Pads to two digits so names sort in album order: 3 becomes "03 Song", while
                    // 100 and up stay as they are.
                    val trackName = if (trackNumber != null) {
                        "${trackNumber.toString().padStart(2, '0')} ${sanitizeName(title)}"
                    } else {
                        sanitizeName(stem)
                    }
                    Placement(entryName, listOf(safeArtist, safeAlbum, "$trackName.$ext"), trackNumber)
                }
                ext in AUDIO_EXTENSIONS -> {
                    // Flat mode names the file after the album, falling back to the entry's own name.
                    val entryStem = sanitizeName(album).ifEmpty { sanitizeName(stem) }
                    Placement(entryName, listOf(safeArtist, "$entryStem.$ext"), null)
                }
                // Every image is named cover.ext, so only the first image per extension survives
                // the dedup.
                ext in IMAGE_EXTENSIONS && includeTracks ->
                    Placement(entryName, listOf(safeArtist, safeAlbum, "cover.$ext"), null)
                else -> null
            }
        }
        /**
         * Keeps the first placement for each path, in entry order, and drops later ones.
         */
        val seen = HashSet<List<String>>()
        return placements.filter { seen.add(it.relativePath) }
    }

    /** True when [name] is a bundled image to extract alongside the audio. */
    fun isImageFile(name: String): Boolean =
        name.substringAfterLast('.').lowercase() in IMAGE_EXTENSIONS

    /**
     * Makes one path segment safe as a file name: reserved and control characters and runs
     * of whitespace become single spaces, leading and trailing dots go, and it is capped at
     * 120 characters.
     */
    fun sanitizeName(value: String): String = value
        .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .trimStart('.')
        .trim()
        .trimEnd('.', ' ')
        .take(120)
        .trim()

    // A track number at the start or after " - ", followed by the title, e.g. "01 Track".
    private val TRACK_NUMBERED_NAME = Regex("""(?:^| - )(\d{1,3})\s+(.+)$""")
}
