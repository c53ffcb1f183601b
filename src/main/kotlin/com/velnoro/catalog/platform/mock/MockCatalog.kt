/*
 * Builds a fixed, in-memory catalog and translates between list positions and external
 * identifiers. allTracks is the single source of positions: track IDs and track numbers wrap an
 * index into it, while album and artist IDs wrap a first-seen ordinal taken from the distinct
 * lists derived from it. Search tokenizes the query and every track the same way, keeps only
 * tracks that contain all query terms, and returns their indices in catalog order. The properties
 * initialize top to bottom, so each derived list must stay declared below the list it reads.
 */
package com.velnoro.catalog.platform.mock

/**
 * Synthetic in-memory catalog: curated tracks followed by stress-scale synthetic
 * tracks so load and search exercise a large catalog.
 *
 * Relationships are encoded into synthetic string IDs:
 * - Track ID: `MockQaTrk` + zero-padded track index
 * - Album ID: `MockQaAlb` + zero-padded album ordinal
 * - Artist ID: `MockQaArt` + zero-padded artist ordinal
 * - Playlist ID: `MockQaPls` + zero-padded playlist number
 *
 * Every encoded ID is exactly 22 characters.
 */
object MockCatalog {
    /**
     * Hand-picked tracks that take the lowest indices in allTracks, so their IDs and numbers do
     * not move when the synthetic tail changes.
     */
    internal val tracks: List<CatalogTrack> = listOf(
        CatalogTrack("The Bells", listOf("Jeff Mills"), "Purpose Maker Compilation", 1997, 316),
        CatalogTrack("Changes of Life", listOf("Jeff Mills"), "Waveform Transmission Vol. 1", 1992, 361),
        CatalogTrack("Gamma Player", listOf("Jeff Mills"), "Waveform Transmission Vol. 3", 1994, 242),
        CatalogTrack("Minus", listOf("Robert Hood"), "Minimal Nation", 1994, 345),
        CatalogTrack("Museum", listOf("Robert Hood"), "Nighttime World Vol. 1", 1995, 412),
        CatalogTrack("The Pace", listOf("Robert Hood"), "Internal Empire", 1994, 368),
        CatalogTrack("Rain", listOf("Kerri Chandler"), "Kaoz on Kat 5", 1998, 438),
        CatalogTrack("Bar a Thym", listOf("Kerri Chandler"), "Computer Games", 2007, 402),
        CatalogTrack("Atmosphere", listOf("Kerri Chandler"), "Atmosphere EP", 1993, 455),
        CatalogTrack("An Ending (Ascent)", listOf("Brian Eno"), "Apollo: Atmospheres and Soundtracks", 1983, 266),
        CatalogTrack("1/1", listOf("Brian Eno"), "Ambient 1: Music for Airports", 1978, 1041),
        CatalogTrack("By This River", listOf("Brian Eno"), "Before and After Science", 1977, 183),
        CatalogTrack("Xtal", listOf("Aphex Twin"), "Selected Ambient Works 85-92", 1992, 294),
        CatalogTrack("Avril 14th", listOf("Aphex Twin"), "Drukqs", 2001, 125),
        CatalogTrack("Windowlicker", listOf("Aphex Twin"), "Windowlicker", 1999, 367),
        CatalogTrack("Heliosphan", listOf("Aphex Twin"), "Selected Ambient Works 85-92", 1992, 291),
        CatalogTrack("Silhouettes (I, II & III)", listOf("Floating Points"), "Elaenia", 2015, 646),
        CatalogTrack("LesAlpx", listOf("Floating Points"), "LesAlpx", 2019, 340),
        CatalogTrack("Nuits Sonores", listOf("Floating Points"), "Nuits Sonores / Nectarines", 2014, 590),
        CatalogTrack("Starry Night", listOf("Peggy Gou"), "Moment", 2019, 280),
        CatalogTrack("It Makes You Forget (Itgehane)", listOf("Peggy Gou"), "Once", 2018, 312),
        CatalogTrack("(It Goes Like) Nanana", listOf("Peggy Gou"), "I Hear You", 2023, 228),
        CatalogTrack("Multiple Lovers", listOf("Helena Hauff"), "Discreet Desires", 2015, 255),
        CatalogTrack("Sworn to Secrecy Part II", listOf("Helena Hauff"), "Discreet Desires", 2015, 287),
        CatalogTrack("Qualm", listOf("Helena Hauff"), "Qualm", 2018, 238),
        CatalogTrack("Klonk", listOf("Surgeon"), "Force + Form", 1999, 332),
        CatalogTrack("Magneze", listOf("Surgeon"), "Magneze", 1996, 371),
        CatalogTrack("At Les", listOf("Carl Craig"), "More Songs About Food and Revolutionary Art", 1997, 504),
        CatalogTrack("Ganzfeld", listOf("Objekt"), "Flatland", 2014, 360),
        CatalogTrack("Jelly", listOf("Laurel Halo"), "Dust", 2017, 260),
        CatalogTrack("Serotonin Leak", listOf("DJ Stingray"), "Aleph-1", 2013, 300),
        CatalogTrack(
            "First Light",
            listOf("Brian Eno", "Harold Budd"),
            "The Plateaux of Mirror",
            1980,
            427,
        ),
        CatalogTrack("Movement 1", listOf("Floating Points", "Pharoah Sanders"), "Promises", 2021, 367),
        CatalogTrack("Ageispolis", listOf("Aphex Twin"), "Selected Ambient Works 85-92", 1992, 321),
        CatalogTrack("Han Pan", listOf("Peggy Gou"), "Once", 2018, 315),
        CatalogTrack(
            "Hyper-Intelligent Genetically Enriched Cyborg",
            listOf("Helena Hauff"),
            "Qualm",
            2018,
            214,
        ),
        CatalogTrack("Sunrise", listOf("Kerri Chandler"), "Trax on da Rocks Vol. 2", 2001, 391),
        CatalogTrack("Alpha (One)", listOf("Robert Hood"), "Omega", 2010, 333),
        CatalogTrack("Life Cycle", listOf("Jeff Mills"), "Every Dog Has Its Day Vol. 6", 2003, 298),
        CatalogTrack("Minus (2024 Remaster)", listOf("Robert Hood"), "Minimal Nation (Remastered)", 2024, 352),
    )

    /**
     * Indices below this value are curated tracks and indices at or above it are synthetic.
     */
    val curatedTrackCount: Int = tracks.size

    /**
     * Appends 6000 generated tracks after the curated ones. For example, ordinal 0 gives "Stress
     * Track 0001" by Stress Artist 1 on Stress Album 1 (1990, 180 s). Artists repeat every 300
     * ordinals and albums every 600, years cycle through 1990–2024, and durations cycle through
     * 180–419 s.
     */
    val allTracks: List<CatalogTrack> = tracks + (0 until 6000).map { ordinal ->
        val n = ordinal + 1
        CatalogTrack(
            title = "Stress Track ${n.toString().padStart(4, '0')}",
            artists = listOf("Stress Artist ${(ordinal % 300) + 1}"),
            album = "Stress Album ${(ordinal % 600) + 1}",
            year = 1990 + (ordinal % 35),
            durationSeconds = 180 + (ordinal % 240),
        )
    }

    /**
     * Keeps each album only at its first appearance, so an album's ordinal is its position here.
     * For example, "Selected Ambient Works 85-92" keeps the slot of Xtal's entry.
     */
    private val albumTitles: List<String> = allTracks.map { it.album }.distinct()
    /**
     * Co-artists such as Harold Budd get an ordinal where they first appear, and the synthetic
     * artists come after every curated one.
     */
    private val artistNames: List<String> = allTracks.flatMap { it.artists }.distinct()

    /**
     * Built on the first trackIndicesByAlbum call, after allTracks already exists.
     */
    private val albumIndexMap: Map<String, List<Int>> by lazy {
        buildAlbumIndexMap()
    }

    /**
     * Matches the whole title exactly, so "Minus" does not find "Minus (2024 Remaster)". Throws
     * IllegalArgumentException when no track has that title.
     */
    fun indexOfTrackTitle(title: String): Int {
        val i = allTracks.indexOfFirst { it.title == title }
        require(i >= 0) { "No mock catalog track titled '$title'" }
        return i
    }

    fun isValidTrackIndex(index: Int): Boolean = index in allTracks.indices

    /**
     * Track 5 encodes as MockQaTrk followed by 13 digits ending in 5.
     */
    fun encodeTrackId(index: Int): String = formatPrefixedId("MockQaTrk", index.toLong())

    /** Returns null for ids that don't parse or point outside the catalog. */
    fun decodeTrackIndex(trackId: String): Int? {
        val number = parsePrefixedId("MockQaTrk", trackId) ?: return null
        // Rejects numbers that parse but fall outside allTracks.indices.
        val index = number.toInt().takeIf { isValidTrackIndex(it) }
        return index
    }

    fun encodeAlbumId(album: String): String =
        formatPrefixedId("MockQaAlb", albumTitles.indexOf(album).toLong())

    fun decodeAlbumTitle(albumId: String): String? {
        val number = parsePrefixedId("MockQaAlb", albumId) ?: return null
        // getOrNull yields null for an ordinal past the last album.
        return albumTitles.getOrNull(number.toInt())
    }

    fun encodeArtistId(artist: String): String =
        formatPrefixedId("MockQaArt", artistNames.indexOf(artist).toLong())

    fun encodePlaylistId(globalQaId: Long): String =
        formatPrefixedId("MockQaPls", globalQaId)

    /**
     * Returns ascending track indices, or an empty list for an album that is not in the catalog.
     */
    fun trackIndicesByAlbum(album: String): List<Int> = albumIndexMap[album].orEmpty()

    fun encodeTrackNumber(index: Int): Long = 9_100_000_000L + index

    /**
     * Example: 9_100_000_003 decodes to 3. The range check runs before toInt, so values far out of
     * range return null instead of wrapping.
     */
    fun decodeTrackNumber(catalogId: Long): Int? {
        val index = catalogId - 9_100_000_000L
        return if (index in 0..Int.MAX_VALUE.toLong()) index.toInt().takeIf { isValidTrackIndex(it) } else null
    }

    /**
     * The caller supplies the ordinal, and the number comes back as a decimal string rather than a
     * Long.
     */
    fun encodeAlbumNumber(ordinal: Long): String =
        (9_200_000_000L + ordinal).toString()

    fun encodeArtistNumber(artist: String): Long {
        // Unknown artists get a stable ordinal past the known ones.
        val ordinal = artistNames.indexOf(artist)
            .takeIf { it >= 0 }
            ?: (artistNames.size + artist.hashCode().mod(1000))
        return 9_300_000_000L + ordinal
    }

    /**
     * Example: "Brian Eno & Harold Budd".
     */
    fun joinArtists(track: CatalogTrack): String = track.artists.joinToString(" & ")

    fun searchTrackIndices(query: String, resultLimit: Int): List<Int> {
        // Blanks out field qualifiers, so "artist:eno first" becomes " eno first" and yields the
        // terms eno and first.
        val searchableQuery = query.replace(Regex("\\b\\w+:"), " ")
        val terms = tokenize(searchableQuery).takeIf { it.isNotEmpty() } ?: return emptyList()

        // Every survivor matched all terms, so the count comparator always ties and results fall
        // back to ascending index, which puts curated tracks first.
        return allTracks.indices
            .map { index -> index to countMatchingTerms(allTracks[index], terms) }
            .filter { (_, matchedTerms) -> matchedTerms == terms.size }
            .sortedWith(ThenByIndexComparator(DescendingCountComparator()))
            .take(resultLimit)
            .map { (index, _) -> index }
    }

    private fun countMatchingTerms(track: CatalogTrack, terms: List<String>): Int {
        // Recomputes the token set of title, artists and album for every track on every search.
        val searchableTerms = tokenize(
            listOf(track.title, track.artists.joinToString(" "), track.album).joinToString(" "),
        ).toSet()
        return terms.count { searchableTerms.contains(it) }
    }

    /**
     * Keeps "/" so the title "1/1" stays one token. "85-92" splits into 85 and 92, and non-ASCII
     * letters act as separators.
     */
    private fun tokenize(value: String): List<String> = value
        .lowercase()
        .split(Regex("[^a-z0-9/]+"))
        .filter { it.isNotBlank() }

    /**
     * With a 9-character prefix, the number is zero-padded to 13 digits.
     */
    private fun formatPrefixedId(prefix: String, number: Long): String =
        prefix + number.toString().padStart(22 - prefix.length, '0')

    private fun parsePrefixedId(prefix: String, encodedId: String): Long? {
        // Rejects a wrong length or prefix before parsing, so IDs of another kind return null.
        if (encodedId.length != 22 || !encodedId.startsWith(prefix)) {
            return null
        }
        return encodedId.removePrefix(prefix).toLongOrNull()
    }

    private fun buildAlbumIndexMap(): LinkedHashMap<String, MutableList<Int>> {
        val index = linkedMapOf<String, MutableList<Int>>()
        // Appending in iteration order keeps each album's index list ascending, and the map
        // preserves first-seen album order.
        allTracks.forEachIndexed { i, track ->
            index.getOrPut(track.album) { mutableListOf() }.add(i)
        }
        return index
    }

    private class DescendingCountComparator : Comparator<Pair<Int, Int>> {
        /**
         * Arguments are swapped so that higher match counts sort first.
         */
        override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int = b.second.compareTo(a.second)
    }

    private class ThenByIndexComparator(
        private val comparator: Comparator<Pair<Int, Int>>,
    ) : Comparator<Pair<Int, Int>> {
        override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
            comparator.compare(a, b).takeIf { it != 0 } ?: a.first.compareTo(b.first)
    }
}
