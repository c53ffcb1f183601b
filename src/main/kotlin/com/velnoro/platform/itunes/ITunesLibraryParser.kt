/*
 * Turns the text of an iTunes library plist into a snapshot by scanning tags and matching regexes,
 * without a full XML parse. parseLibrary cuts out the "Tracks" and "Playlists" blocks with
 * extractSection and splits each block into per-entry dict strings with splitDicts. It then reads
 * keys with findStringValue, findIntValue and hasTrueFlag, each of which matches the first
 * occurrence of a key in the text it is given. The track dicts are read twice: once into
 * ITunesTrack values, and once into a map from Track ID to normalized Persistent ID. Playlists use
 * that map to turn the Track IDs they list into persistent IDs.
 */
package com.velnoro.platform.itunes

object ITunesLibraryParser {
    fun parseLibrary(raw: String, sourceHint: String?): ITunesLibrarySnapshot {
        // A missing section becomes an empty string, so splitDicts returns no dicts and the
        // snapshot has no tracks.
        val tracksSection = extractSection(raw, "Tracks") ?: ""
        val trackDicts = splitDicts(tracksSection)
        val tracks = trackDicts.mapNotNull { parseTrack(it) }
        // Dicts are dropped when their Track ID is missing or 0 (findIntValue yields 0) or when
        // they have no Persistent ID. If a Track ID repeats, toMap keeps the last one.
        val trackIdToPersistent = trackDicts.mapNotNull { dict ->
            val trackId = findIntValue(dict, "Track ID").takeIf { it > 0 }?.toString()
            val persistent = findStringValue(dict, "Persistent ID")?.let { ITunesNormalizer.normalizePersistentId(it) }
            if (trackId != null && persistent != null) trackId to persistent else null
        }.toMap()

        val playlistsSection = extractSection(raw, "Playlists") ?: ""
        val playlists = splitDicts(playlistsSection).mapNotNull { dict ->
            parsePlaylist(dict, trackIdToPersistent)
        }

        // The library ID is searched in the whole raw text, so the first "Library Persistent ID"
        // key anywhere is used.
        return ITunesLibrarySnapshot(
            libraryPersistentId = findStringValue(raw, "Library Persistent ID")
                ?.let { ITunesNormalizer.normalizePersistentId(it) },
            libraryLocation = sourceHint,
            tracks = tracks,
            playlists = playlists,
        )
    }

    private fun parseTrack(dict: String): ITunesTrack? {
        val persistent = findStringValue(dict, "Persistent ID") ?: return null
        val rawLocation = findStringValue(dict, "Location")
        val location = ITunesNormalizer.fileUrlToPath(rawLocation)
        // File means the Location decoded to a path. Remote means a Location exists but
        // fileUrlToPath returned null, for example when it is blank. Missing means there is no
        // Location key at all.
        val locationKind = when {
            location != null -> ITunesLocationKind.File
            rawLocation != null -> ITunesLocationKind.Remote
            else -> ITunesLocationKind.Missing
        }
        // Absent strings become "" and absent or unparsable integers become 0, so a real 0 and a
        // missing value look the same.
        return ITunesTrack(
            persistentId = ITunesNormalizer.normalizePersistentId(persistent),
            title = findStringValue(dict, "Name").orEmpty(),
            artist = findStringValue(dict, "Artist").orEmpty(),
            album = findStringValue(dict, "Album").orEmpty(),
            albumArtist = findStringValue(dict, "Album Artist").orEmpty(),
            genre = findStringValue(dict, "Genre").orEmpty(),
            year = findIntValue(dict, "Year"),
            bpm = findIntValue(dict, "BPM"),
            comments = findStringValue(dict, "Comments").orEmpty(),
            grouping = findStringValue(dict, "Grouping").orEmpty(),
            durationMs = findIntValue(dict, "Total Time"),
            bitRate = findIntValue(dict, "Bit Rate"),
            sampleRate = findIntValue(dict, "Sample Rate"),
            location = location,
            locationKind = locationKind,
        )
    }

    private fun parsePlaylist(dict: String, trackIdToPersistent: Map<String, String>): ITunesPlaylist? {
        val persistent = findStringValue(dict, "Playlist Persistent ID") ?: return null
        val name = findStringValue(dict, "Name") ?: return null
        // Branch order decides the kind. A true Master flag or the name "Library" wins first.
        // Music needs both the name and the flag. Movies, TV Shows or Audiobooks flags, or the
        // name "Purchased", give Other, and everything else is User.
        val kind = when {
            hasTrueFlag(dict, "Master") || name == "Library" -> ITunesDistinguishedKind.Library
            name == "Music" && hasTrueFlag(dict, "Music") -> ITunesDistinguishedKind.Music
            hasTrueFlag(dict, "Movies") ||
                hasTrueFlag(dict, "TV Shows") ||
                hasTrueFlag(dict, "Audiobooks") ||
                name == "Purchased" -> ITunesDistinguishedKind.Other
            else -> ITunesDistinguishedKind.User
        }
        // Every Track ID in the playlist dict is mapped in order, keeping duplicates. IDs missing
        // from trackIdToPersistent are silently dropped.
        val trackIds = Regex("""<key>Track ID</key>\s*<integer>(\d+)</integer>""")
            .findAll(dict)
            .mapNotNull { trackIdToPersistent[it.groupValues[1]] }
            .toList()
        return ITunesPlaylist(
            persistentId = ITunesNormalizer.normalizePersistentId(persistent),
            name = name,
            distinguishedKind = kind,
            trackPersistentIds = trackIds,
        )
    }

    /**
     * Returns the balanced dict or array, outer tags included, that comes first after the first
     * "<key>$key</key>". It returns null when neither tag follows the key.
     */
    private fun extractSection(raw: String, key: String): String? {
        val keyTag = "<key>$key</key>"
        val keyIndex = raw.indexOf(keyTag)
        if (keyIndex < 0) return null
        val tail = raw.substring(keyIndex + keyTag.length)
        val dictStart = tail.indexOf("<dict>")
        val arrayStart = tail.indexOf("<array>")
        return when {
            // A dict is chosen when it appears before any array. For
            // "<key>Playlists</key><array><dict>…", arrayStart is smaller, so the array branch is
            // taken.
            dictStart >= 0 && (arrayStart < 0 || dictStart < arrayStart) -> extractBalancedBlock(tail.substring(dictStart), "dict")
            arrayStart >= 0 -> extractBalancedBlock(tail.substring(arrayStart), "array")
            else -> null
        }
    }

    /**
     * Collects the top-level dicts inside a section. Each collected dict is skipped as a whole
     * block, so dicts nested inside a track or playlist are never collected separately.
     */
    private fun splitDicts(dictish: String): List<String> {
        val results = mutableListOf<String>()
        var index = 0
        while (index < dictish.length) {
            val start = dictish.indexOf("<dict>", index)
            if (start < 0) break
            // For a Tracks section "<dict><key>1</key><dict>…</dict>…</dict>", the wrapper starts
            // at 0, so the loop steps inside it and then collects each track dict. A Playlists
            // array has its first dict after "<array>", so that dict is collected directly.
            if (start == 0 || (index == 0 && dictish.trimStart().startsWith("<dict>"))) {
                // Outer wrapper dict: step inside it instead of collecting it.
                extractBalancedBlock(dictish.substring(start), "dict") ?: break
                index = start + "<dict>".length
            } else {
                val block = extractBalancedBlock(dictish.substring(start), "dict") ?: break
                results.add(block)
                index = start + block.length
            }
        }
        // Runs only when the first loop collected nothing.
        if (results.isEmpty()) {
            // Fall back to collecting the dicts nested directly inside the first one.
            val start = dictish.indexOf("<dict>")
            if (start >= 0) {
                var remaining = dictish.substring(start + "<dict>".length)
                var nested = remaining.indexOf("<dict>")
                while (nested >= 0) {
                    val block = extractBalancedBlock(remaining.substring(nested), "dict") ?: break
                    results.add(block)
                    remaining = remaining.substring(nested + block.length)
                    nested = remaining.indexOf("<dict>")
                }
            }
        }
        return results
    }

    /**
     * Counts opening and closing tags of the same name from the start of source. It returns the
     * prefix ending at the close that brings the depth back to 0, or null if source does not start
     * with the open tag or never balances. For "<dict><dict></dict></dict>x", the depth goes 1, 2,
     * 1, 0, so "x" is cut off.
     */
    private fun extractBalancedBlock(source: String, tag: String): String? {
        val open = "<$tag>"
        val close = "</$tag>"
        if (!source.startsWith(open)) return null
        var depth = 0
        var index = 0
        while (index < source.length) {
            when {
                source.startsWith(open, index) -> {
                    depth += 1
                    index += open.length
                }
                source.startsWith(close, index) -> {
                    depth -= 1
                    index += close.length
                    if (depth == 0) return source.substring(0, index)
                }
                else -> index += 1
            }
        }
        return null
    }

    /**
     * The lazy DOT_MATCHES_ALL pattern takes the first match anywhere in xml, including inside
     * nested dicts, and stops at the first closing string tag. Afterwards the five predefined XML
     * entities are replaced.
     */
    private fun findStringValue(xml: String, key: String): String? {
        val match = Regex("""<key>${Regex.escape(key)}</key>\s*<string>(.*?)</string>""", RegexOption.DOT_MATCHES_ALL)
            .find(xml) ?: return null
        return match.groupValues[1]
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&apos;", "'")
            .replace("&quot;", "\"")
    }

    /**
     * Yields 0 when the key is absent or when the digits overflow Int, because toIntOrNull returns
     * null.
     */
    private fun findIntValue(xml: String, key: String): Int =
        Regex("""<key>${Regex.escape(key)}</key>\s*<integer>(-?\d+)</integer>""")
            .find(xml)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /**
     * Only an explicit <true/> counts; <false/> or a missing key gives false.
     */
    private fun hasTrueFlag(xml: String, key: String): Boolean =
        Regex("""<key>${Regex.escape(key)}</key>\s*<true/>""").containsMatchIn(xml)
}
