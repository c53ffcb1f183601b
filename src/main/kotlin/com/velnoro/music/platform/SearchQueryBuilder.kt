/*
 * Turns a TrackSearchInput into an ordered list of at most five distinct queries. Each query is
 * tagged as a track or album search. With an original track, the artist/title and artist/album
 * strings pass through successive SearchTextNormalizer steps, and a step's output is kept only
 * when it differs from its input. Otherwise the raw fields are simply joined. Either way the list
 * runs from the least altered text to the most.
 */
package com.velnoro.music.platform

object SearchQueryBuilder {

    sealed interface SearchQuery {
        val query: String

        data class Track(override val query: String) : SearchQuery
        data class Album(override val query: String) : SearchQuery
    }

    /**
     * Builds prioritized search queries for a track.
     *
     * When [TrackSearchInput.originalTrack] is available, produces up to three
     * progressively normalized artist/title queries followed by up to two
     * artist/album queries.
     *
     * Otherwise falls back to the text-based query construction.
     */
    fun buildQueries(input: TrackSearchInput): List<SearchQuery> {
        return if (input.originalTrack != null) {
            buildNormalizedQueries(input)
        } else {
            buildTextQueries(input)
        }
    }

    private fun buildTextQueries(input: TrackSearchInput): List<SearchQuery> {
        // The linked set drops a repeated query, such as a raw query equal to artist and title,
        // and keeps insertion order.
        val queries = linkedSetOf<SearchQuery>()

        // Trimming removes the separator when one side is empty: artist "" and title "Song" give
        // "Song".
        val trackQuery = "${input.artist} ${input.title}".trim()
        if (trackQuery.isNotBlank()) {
            queries.add(SearchQuery.Track(trackQuery))
        }

        // A blank or missing album gives no album query.
        val albumQuery = input.album?.takeIf { it.isNotBlank() }?.let { album ->
            "${input.artist} $album".trim()
        }?.takeIf { it.isNotBlank() }
        if (albumQuery != null) {
            queries.add(SearchQuery.Album(albumQuery))
        }

        val rawQuery = input.rawQuery?.trim()?.takeIf { it.isNotBlank() }
        if (rawQuery != null) {
            queries.add(SearchQuery.Track(rawQuery))
        }

        // At most three entries exist here, so this path yields one to three queries, or an empty
        // list when every field is blank.
        return queries.toList().take(5)
    }

    private fun buildNormalizedQueries(input: TrackSearchInput): List<SearchQuery> {
        val cleanTitle = SearchTextNormalizer.normalizeSpace(
            SearchTextNormalizer.stripTrackNumber(input.title)
        )
        val baseTrackQuery = SearchTextNormalizer.joinUnique(input.artist, cleanTitle)

        val cleanAlbum = input.album
            ?.let { SearchTextNormalizer.stripEditionSuffix(it) }
            ?.let { SearchTextNormalizer.normalizeSpace(it) }
            ?.takeIf { it.isNotBlank() }
        val albumQuery = cleanAlbum?.let { album ->
            SearchTextNormalizer.joinUnique(input.artist, album)
        }

        // Each stage works on the previous stage's output, so the variants grow cumulatively
        // looser, and a stage that changes nothing adds no entry.
        val trackCandidates = buildList {
            add(baseTrackQuery)

            val deparenthesized = baseTrackQuery
                .let(SearchTextNormalizer::stripParentheses)
                .let(SearchTextNormalizer::stripTrailingDashes)
                .let(SearchTextNormalizer::normalizeSpace)
            if (deparenthesized != baseTrackQuery) add(deparenthesized)

            val baseWithoutLabelInfo = deparenthesized
                .let(SearchTextNormalizer::stripLabelSuffix)
                .let(SearchTextNormalizer::stripTrailingDashes)
                .let(SearchTextNormalizer::normalizeSpace)
            if (baseWithoutLabelInfo != deparenthesized) add(baseWithoutLabelInfo)

            val baseWithoutSymbols = baseWithoutLabelInfo
                .let(SearchTextNormalizer::stripSymbols)
                .let(SearchTextNormalizer::normalizeSpace)
            if (baseWithoutSymbols != baseWithoutLabelInfo) add(baseWithoutSymbols)

            val coreOnly = baseWithoutSymbols.let(SearchTextNormalizer::stripFeaturing)
                .let(SearchTextNormalizer::normalizeSpace)
            if (coreOnly != baseWithoutSymbols) add(coreOnly)
        }.distinct().filter { it.isNotBlank() }

        // A missing album, or one left blank after cleaning, gives an empty list here.
        val albumCandidates = albumQuery?.let { album ->
            buildList {
                add(album)

                val deparenthesized = album
                    .let(SearchTextNormalizer::stripParentheses)
                    .let(SearchTextNormalizer::stripTrailingDashes)
                    .let(SearchTextNormalizer::normalizeSpace)
                if (deparenthesized != album) add(deparenthesized)

                val withoutSymbols = deparenthesized
                    .let(SearchTextNormalizer::stripSymbols)
                    .let(SearchTextNormalizer::normalizeSpace)
                if (withoutSymbols != deparenthesized) add(withoutSymbols)
            }.distinct().filter { it.isNotBlank() }
        }.orEmpty()

        return buildList {
            // Only three track variants are kept, so later stages appear only when earlier ones
            // changed nothing. If the parentheses and label steps both leave the text unchanged,
            // the list is base, symbol-free, featuring-free.
            trackCandidates.take(3).forEach { add(SearchQuery.Track(it)) }
            // Album variants come after every track variant and are capped at two.
            albumCandidates.take(2).forEach { add(SearchQuery.Album(it)) }
        }.take(5)
    }
}
