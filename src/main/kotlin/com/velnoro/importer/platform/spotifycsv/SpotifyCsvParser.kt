package com.velnoro.importer.platform.spotifycsv

/**
 * Spotify-CSV export parser. Takes the already-split CSV rows; the first
 * row is the header and is resolved by [SpotifyCsvHeaderResolver].
 *
 * Per-row anomalies are counted in [SpotifyCsvImportCounters] and the row is skipped.
 */
object SpotifyCsvParser {
    /**
     * Parse [sequence] into a plan. An unterminated quote in the CSV becomes
     * a [SpotifyCsvParseResult.HeaderError] with empty lists.
     */
    fun parse(sequence: Sequence<List<String>>): SpotifyCsvParseResult {
        // The catch spans all of parseRows, so a quote error found at any row drops every row
        // already parsed and yields no plan.
        return try {
            parseRows(sequence)
        } catch (e: CsvParser.UnterminatedQuoteException) {
            SpotifyCsvParseResult.HeaderError(SpotifyCsvHeaderError(emptyList(), emptyList()))
        }
    }

    private fun parseRows(
        sequence: Sequence<List<String>>,
    ): SpotifyCsvParseResult {
        val iter = sequence.iterator()
        if (!iter.hasNext()) {
            // Empty file → empty plan.
            return SpotifyCsvParseResult.Success(emptyPlan())
        }

        val header = iter.next()
        var lineNumber = 1 // header is line 1
        val headerInfo = SpotifyCsvHeaderResolver.columns(header)
            ?: return SpotifyCsvParseResult.HeaderError(SpotifyCsvHeaderResolver.headerError(header))

        var stats = SpotifyCsvImportCounters(physicalRecordCount = lineNumber)
        // Linked maps keep first-seen order, so tracks, lists and each list's members come out in
        // file order.
        val trackMap = LinkedHashMap<String, SpotifyCsvTrack>()
        val listMap = LinkedHashMap<String, SpotifyCsvList>()
        val listTrackPairs = LinkedHashMap<String, MutableList<String>>()
        val pairSeen = mutableSetOf<String>()
        var dataRows = 0

        while (iter.hasNext()) {
            val row = iter.next()
            lineNumber += 1
            // These counters advance before the blank-row check, so blank lines still add to
            // dataRowsRead and linesRead.
            dataRows += 1
            stats = stats.copy(physicalRecordCount = lineNumber, totalRows = dataRows)

            // Empty and all-blank lines are skipped without being counted.
            if (row.isEmpty() || row.all { it.isBlank() }) {
                continue
            }

            // Defense against a row that's shorter than the header.
            if (row.size <= headerInfo.maxIndex) {
                // A row needs more than maxIndex fields for the column lookups below; with
                // maxIndex 5, a 5-field row lands here.
                stats = stats.copy(malformedRowsRejected = stats.malformedRowsRejected + 1)
                continue
            }

            val rowType = SpotifyCsvRowType.classify(row[headerInfo.type])

            when (rowType) {
                SpotifyCsvRowType.Album -> stats =
                    stats.copy(albumRowsSkipped = stats.albumRowsSkipped + 1)

                SpotifyCsvRowType.Artist -> stats =
                    stats.copy(artistRowsSkipped = stats.artistRowsSkipped + 1)

                SpotifyCsvRowType.Unknown -> stats =
                    stats.copy(unknownTypeRowsSkipped = stats.unknownTypeRowsSkipped + 1)

                SpotifyCsvRowType.Favorite, SpotifyCsvRowType.Playlist -> {
                    // Resolve the list this row belongs to (favorites or playlist).
                    val playlistName = row[headerInfo.playlistName]
                    // Favorites rows are also skipped when this column is blank.
                    if (playlistName.isBlank()) {
                        stats = stats.copy(emptyListNameRowsSkipped = stats.emptyListNameRowsSkipped + 1)
                        continue
                    }

                    // The track key; rows without a usable one are skipped.
                    val trackId = SpotifyIdValidator.normalizeId(row[headerInfo.spotifyId])
                    if (trackId == null) {
                        stats = stats.copy(invalidTrackIdRowsRejected = stats.invalidTrackIdRowsRejected + 1)
                        continue
                    }

                    // A malformed ISRC is counted but does not skip the row;
                    // the track is kept with a null ISRC.
                    val rawIsrc = row[headerInfo.isrc]
                    val validatedIsrc = IsrcNormalizer.validate(rawIsrc)
                    // A blank ISRC is simply absent and is not counted as malformed.
                    if (validatedIsrc == null && rawIsrc.isNotBlank()) {
                        stats = stats.copy(isrcValuesDropped = stats.isrcValuesDropped + 1)
                    }

                    // This is counted before deduplication, so a repeated row adds to both
                    // rowsAccepted and rowsDedupedAsDuplicateInFile.
                    stats = stats.copy(trackRows = stats.trackRows + 1)

                    // Upsert into the track map, preferring the first occurrence.
                    if (!trackMap.containsKey(trackId)) {
                        // Later rows for the same track never overwrite these fields, even to fill
                        // in an ISRC the first row lacked.
                        trackMap[trackId] = SpotifyCsvTrack(
                            trackId,
                            row[headerInfo.trackName],
                            row[headerInfo.artistName],
                            row[headerInfo.album],
                            validatedIsrc,
                        )
                    }

                    // Upsert the list + its membership pair.
                    val list = listForRow(rowType, playlistName, listMap)
                    // The same track can still belong to several lists; only a repeat within one
                    // list is dropped.
                    if (pairSeen.add(listKey(list.idAtSource, trackId))) {
                        listTrackPairs
                            .getOrPut(list.idAtSource) { mutableListOf() }
                            .add(trackId)
                    } else {
                        stats = stats.copy(duplicateMembershipsCollapsed = stats.duplicateMembershipsCollapsed + 1)
                    }
                }
            }
        }

        // If every data row was too short for the header, the header does
        // not describe this file.
        if (dataRows > 0 && isEveryRowTooShort(stats)) {
            // The dataRows > 0 test keeps a header-only file a success, since with no rows both
            // counts are zero and the check would hold. One blank line among short rows also makes
            // the counts differ.
            return SpotifyCsvParseResult.HeaderError(SpotifyCsvHeaderError(header, emptyList()))
        }

        // Memberships are keyed by track: each track maps to the lists it belongs to.
        val memberships = LinkedHashMap<String, MutableList<String>>()
        for ((listId, trackIds) in listTrackPairs) {
            for (trackId in trackIds) memberships.getOrPut(trackId) { mutableListOf() }.add(listId)
        }
        val plan = SpotifyCsvImportPlan(
            tracks = trackMap.values.toList(),
            lists = listMap.values.toList(),
            memberships = memberships.mapValues { (_, v) -> v.toList() },
            counters = stats,
            tracksByList = listTrackPairs.mapValues { (_, v) -> v.toList() },
        )
        return SpotifyCsvParseResult.Success(plan)
    }

    private fun isEveryRowTooShort(stats: SpotifyCsvImportCounters): Boolean =
        stats.malformedRowsRejected == stats.totalRows &&
            stats.trackRows == 0 &&
            stats.albumRowsSkipped == 0 &&
            stats.artistRowsSkipped == 0 &&
            stats.unknownTypeRowsSkipped == 0 &&
            stats.emptyListNameRowsSkipped == 0 &&
            stats.invalidTrackIdRowsRejected == 0

    private fun listForRow(
        rowType: SpotifyCsvRowType,
        playlistName: String,
        listMap: MutableMap<String, SpotifyCsvList>,
    ): SpotifyCsvList = when (rowType) {
        // All favorites rows share one list; each playlist gets its own,
        // keyed by its verbatim name.
        SpotifyCsvRowType.Favorite -> listMap.getOrPut("spotify-csv-favorite-songs") {
            SpotifyCsvList(
                "spotify-csv-favorite-songs",
                SpotifyCsvListKind.FavoriteSongs,
                "Favorite Songs",
                "Liked Songs",
            )
        }
        SpotifyCsvRowType.Playlist -> {
            // The untrimmed name is the key, so "Mix" and "Mix " become separate lists that share
            // the display name "Mix".
            val idAtSource = "spotify-csv-playlist:" + playlistName
            listMap.getOrPut(idAtSource) {
                SpotifyCsvList(idAtSource, SpotifyCsvListKind.Playlist, playlistName)
            }
        }
        else -> throw IllegalStateException("listForRow called for non-track row type: $rowType")
    }

    /**
     * The NUL separator keeps pairs like ("ab", "c") and ("a", "bc") from colliding, as long as
     * neither part contains NUL.
     */
    private fun listKey(listId: String, trackKey: String): String =
        "$listId\u0000$trackKey"

    private fun emptyPlan(): SpotifyCsvImportPlan = SpotifyCsvImportPlan(
        tracks = emptyList(),
        lists = emptyList(),
        memberships = emptyMap(),
        counters = SpotifyCsvImportCounters(),
        tracksByList = emptyMap(),
    )
}
