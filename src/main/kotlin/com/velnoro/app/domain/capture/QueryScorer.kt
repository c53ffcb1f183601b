package com.velnoro.app.domain.capture

import com.velnoro.domain.merge.cleanTitle
import com.velnoro.domain.merge.normalizeArtistNames
import com.velnoro.domain.merge.normalizeText

/**
 * Scores how well a title/artist pair matches the supplied artist names and a typed query.
 * Higher = better. Token-based: punctuation is noise.
 */
object QueryScorer {

    /**
     * Structured result of [score]: the composite [score] plus the per-feature signals
     * that produced it.
     */
    class TypedQueryScore(
        /** Composite confidence in `[0.0, 0.95]`. */
        val score: Double,
        /** Best fraction of the (raw, cleaned or feat-stripped) artist tokens found in the title. */
        private val titleCoverage: Double,
        /** Fraction of the supplied artist names whose tokens all appear in the title. */
        private val artistCoverage: Double,
        /** Fraction of the title tokens explained by the known artist and query terms. */
        private val queryCoverage: Double,
        /** True when the cleaned artist appears as a contiguous token run in the title. */
        private val phraseHit: Boolean,
        /** True when no supplied artist is named in the title, yet the title has words outside the artist and query. */
        private val artistContradiction: Boolean,
        /** True when the artist carries a remix/edit marker that the title lacks. */
        private val remixMismatch: Boolean,
        /** Title tokens unexplained by the query/artist terms; empty = clean. */
        private val leftoverTokens: Set<String>,
    ) {
        override fun toString(): String =
            "TypedQueryScore(score=$score, titleCoverage=$titleCoverage, artistCoverage=$artistCoverage, queryCoverage=$queryCoverage, phraseHit=$phraseHit, artistContradiction=$artistContradiction, remixMismatch=$remixMismatch, leftoverTokens=$leftoverTokens)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TypedQueryScore) return false
            // compareTo gives the total Double order (NaN equals NaN, -0.0 differs from 0.0),
            // which matches Double.hashCode, so equal scores always hash alike.
            return score.compareTo(other.score) == 0 &&
                titleCoverage.compareTo(other.titleCoverage) == 0 &&
                artistCoverage.compareTo(other.artistCoverage) == 0 &&
                queryCoverage.compareTo(other.queryCoverage) == 0 &&
                phraseHit == other.phraseHit &&
                artistContradiction == other.artistContradiction &&
                remixMismatch == other.remixMismatch &&
                leftoverTokens == other.leftoverTokens
        }

        override fun hashCode(): Int {
            var result = score.hashCode()
            result = 31 * result + titleCoverage.hashCode()
            result = 31 * result + artistCoverage.hashCode()
            result = 31 * result + queryCoverage.hashCode()
            result = 31 * result + phraseHit.hashCode()
            result = 31 * result + artistContradiction.hashCode()
            result = 31 * result + remixMismatch.hashCode()
            result = 31 * result + leftoverTokens.hashCode()
            return result
        }
    }

    // Non-musical metadata and feature markers, dropped from token lists.
    private val NOISE_TOKENS = setOf(
        "feat", "ft", "featuring", "prod", "produced", "official", "video", "audio",
        "lyric", "lyrics", "visualizer", "visualiser", "hd", "hq", "mv", "4k",
    )

    /**
     * At least one separator char must precede the marker, and whitespace must follow it, so "ft"
     * inside a word or at the very end is kept.
     */
    private val feat = Regex("[\\s(\\[,;/-]+(?:feat|ft|featuring|prod|produced)\\.?\\s+.*$", RegexOption.IGNORE_CASE)

    /**
     * Strips a trailing "feat. / ft. / featuring / prod. / produced …" credit. Null or blank input
     * gives "", and the input is returned unchanged when nothing would remain.
     */
    fun stripFeatSuffix(s: String?): String {
        if (s.isNullOrBlank()) return ""
        val stripped = feat.replace(s, "")
        // For example " ft. Someone" strips to blank, so the original text is returned rather than
        // "".
        return if (stripped.isBlank()) s else stripped
    }

    /**
     * Scores [title] and [artist] against the supplied [artists] and typed [query];
     * trailing "Original Mix" markers are ignored.
     */
    fun score(title: String?, artist: String?, artists: List<String> = emptyList(), query: String? = null): TypedQueryScore {
        // Both sides lose "Original Mix" first, so it never becomes a leftover token.
        return computeScore(title?.stripOriginalMix(), artist?.stripOriginalMix(), artists, query)
    }

    /** Drop a trailing "Original Mix" marker, with or without parens/brackets ("(Original Mix)", "- Original Mix"). */
    fun String.stripOriginalMix(): String = originalMix.replace(this, "").trim().ifEmpty { this }

    private fun computeScore(title: String?, artist: String?, artists: List<String>, query: String?): TypedQueryScore {
        val titleTokens = tokenSet(title)
        val artistTokens = tokenSet(artist)
        val artistClean = tokenSet(cleanTitle(artist ?: ""))
        // Feat-stripped form, so "X ft. Y" still covers a title naming only X.
        val artistCore = tokenSet(cleanTitle(stripFeatSuffix(artist)))
        val queryTokens = tokenSet(query)
        val normalizedArtists = artists.normalizeArtistNames()
        val normalizedArtistTokens = normalizedArtists.flatMap { tokenSet(it) }.toSet()
        // Leftovers are judged against every artist form plus the query, so a word from any of
        // them is explained.
        val knownTerms = artistTokens + artistClean + normalizedArtistTokens + queryTokens
        val leftoverTokens = titleTokens.filterNot { it in knownTerms }.toSet()

        // 1. Best coverage of the title by the raw, cleaned or feat-stripped artist tokens.
        val coverage = coverage(artistTokens, titleTokens)
            .coerceAtLeast(coverage(artistClean, titleTokens))
            .coerceAtLeast(coverage(artistCore, titleTokens))

        // 2. Share of the supplied artist names whose tokens all appear in the title.
        val artistCoverage = if (normalizedArtists.isEmpty()) {
            0.0
        } else {
            val named = normalizedArtists.count { name ->
                val nameTokens = tokenSet(name)
                // A name with no tokens left after tokenizing never counts as named.
                nameTokens.isNotEmpty() && nameTokens.all { it in titleTokens }
            }
            // For example 2 supplied names with 1 fully in the title gives 0.5.
            named.toDouble() / normalizedArtists.size
        }

        // 3. Share of the title explained by the known terms. Phrase hit: the cleaned
        //    artist appears as a contiguous token run in the title.
        val queryCoverage = if (titleTokens.isEmpty()) 0.0 else titleTokens.count { it in knownTerms }.toDouble() / titleTokens.size
        // Phrase matching needs the ordered token list with duplicates, not the set.
        val titleParts = tokenize(title)
        val phraseHit = titleParts.containsSublist(tokenize(cleanTitle(artist ?: ""))) ||
            titleParts.containsSublist(tokenize(cleanTitle(stripFeatSuffix(artist))))

        // 4. No supplied artist is named in the title, yet the title has words outside
        //    the artist and query terms.
        val artistContradiction = artistCoverage == 0.0 && normalizedArtists.isNotEmpty() &&
            titleTokens.any { it !in artistTokens && it !in artistClean && it !in queryTokens }

        // 5. The artist carries a version marker that the title lacks.
        val remixMismatch = artist.hasVersionTag() && !title.hasVersionTag()

        // 6. Clean iff every title token is accounted for by the known terms, OR a single
        //    leftover token remains with full title and artist coverage, the leftover is no
        //    version marker, and it is a one-edit variant of a known term or belongs to
        //    another slash-separated credit of the title. Other leftovers zero the result.
        val versionOnlyClean = leftoverTokens.size <= 1 && coverage >= 1.0 && artistCoverage >= 1.0 &&
            leftoverTokens.none { VERSION_TAG.matches(it) || it in versionWords } &&
            leftoverTokens.all { fuzzyMatchAny(it, knownTerms) || isArtistContradicted(it, title, artistClean) }
        // Unexplained title words zero the score, but the signals are still reported.
        if (leftoverTokens.isNotEmpty() && !versionOnlyClean) return TypedQueryScore(0.0, coverage, artistCoverage, queryCoverage, phraseHit, artistContradiction, remixMismatch, leftoverTokens)
        // 7. Weakness check: best-overlap coverage < 0.6 means the title barely resembles the artist.
        if (coverage < 0.6) return TypedQueryScore(0.0, coverage, artistCoverage, queryCoverage, phraseHit, artistContradiction, remixMismatch, leftoverTokens)
        // A very short single-token artist is unreliable when no supplied artist is named in the title.
        if ((artistClean.isShortSingleToken() || artistCore.isShortSingleToken()) && artistCoverage == 0.0) return TypedQueryScore(0.0, coverage, artistCoverage, queryCoverage, phraseHit, artistContradiction, remixMismatch, leftoverTokens)

        // All signals ideal gives 0.45 + 0.30 + 0.15 + 0.10 = 1.0, clamped to 0.95; one tolerated
        // leftover in a 3-token title gives 0.45 + 0.30 + 0.10 + 0.10 - 0.10 = 0.85.
        val raw = 0.45 * coverage +
            0.30 * artistCoverage +
            0.15 * queryCoverage +
            (if (phraseHit) 0.10 else 0.0) -
            (if (artistContradiction) 0.30 else 0.0) -
            (if (remixMismatch) 0.15 else 0.0) -
            0.10 * leftoverTokens.size
        return TypedQueryScore(
            score = raw.coerceIn(0.0, 0.95),
            titleCoverage = coverage,
            artistCoverage = artistCoverage,
            queryCoverage = queryCoverage,
            phraseHit = phraseHit,
            artistContradiction = artistContradiction,
            remixMismatch = remixMismatch,
            leftoverTokens = leftoverTokens,
        )
    }

    /** The tokens of [tokenize] as a set. */
    fun tokenSet(s: String?): Set<String> = tokenize(s).toSet()

    /**
     * Normalizes [s] and splits it on runs of characters that are neither letters nor digits.
     * Runs of adjacent single letters are glued back into one token (`A B` → one token `ab`);
     * a lone single letter is dropped. Noise tokens are removed.
     */
    fun tokenize(s: String?): List<String> {
        if (s.isNullOrBlank()) return emptyList()
        // A leading separator yields an empty first part; the filter drops it.
        val parts = normalizeText(s).split(NON_ALPHANUMERIC).map { it.trim() }.filter { it.isNotEmpty() }
        val tokens = mutableListOf<String>()
        var letterRun = StringBuilder()
        for (part in parts) {
            // A single digit is not a letter: it ends the current letter run and is itself dropped
            // by the length check below.
            if (part.length == 1 && part[0].isLetter()) {
                letterRun.append(part)
            } else {
                letterRun.flushToken(tokens)
                if (part.length > 1) tokens.add(part)
            }
        }
        // Flush a letter run that ends the input.
        letterRun.flushToken(tokens)
        // Noise is filtered after gluing, so spaced letters like "f t" become "ft" and are then
        // dropped too.
        return tokens.filter { it !in NOISE_TOKENS }
    }

    /**
     * Unicode letters and digits, so accented and non-Latin words stay whole.
     */
    private val NON_ALPHANUMERIC = Regex("[^\\p{L}\\p{N}]+")

    /** Separator between artist credits (" / "). */
    private val SLASH_SEPARATOR = Regex("\\s/\\s")

    /** Words that mark a track version; such a leftover is never tolerated as clean. */
    private val versionWords = setOf("vip", "part", "pt", "reprise", "demo", "version", "mix")

    /** "… Original Mix" / "(Original Mix)" / "[Original Mix]" wrapper. */
    private val originalMix = Regex("\\s*(?:[(\\[]\\s*original\\s+mix\\s*[)\\]]|[-–—]\\s*original\\s+mix)\\s*$", RegexOption.IGNORE_CASE)

    // The real musical version markers.
    private val VERSION_TAG = Regex(
        "\\b(remix|rmx|edit|vip|bootleg|instrumental|live|acoustic|remaster(ed)?|dub\\s*mix|club\\s*mix|extended(\\s*mix)?|radio\\s*edit)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** Fraction of [tokens] contained in [of]; 0 when either is empty. */
    private fun coverage(tokens: Set<String>, of: Set<String>): Double {
        // Empty on either side gives 0, not a division by zero.
        if (tokens.isEmpty() || of.isEmpty()) return 0.0
        return tokens.count { it in of }.toDouble() / tokens.size
    }

    /** Contiguous run of [sub] tokens inside [list]. */
    private fun List<String>.containsSublist(sub: List<String>): Boolean =
        sub.isNotEmpty() && size >= sub.size && windowed(sub.size).any { it == sub }

    /** True when [token] (at least 3 chars) is exactly one edit away from another of [tokens]. */
    private fun fuzzyMatchAny(token: String, tokens: Set<String>): Boolean =
        token.length >= 3 && tokens.any { it != token && token.isWithinOneEdit(it) }

    /** True when the title's credit part (after the last " - ") splits on " / " into several parts,
     *  one of which equals [artistTokens], while another part contains [token]. */
    private fun isArtistContradicted(token: String, title: String?, artistTokens: Set<String>): Boolean {
        if (title.isNullOrBlank() || artistTokens.isEmpty()) return false
        // Without " - " the whole title is taken as the credit part.
        val credits = title.substringAfterLast(" - ")
            .split(SLASH_SEPARATOR)
            .map(::tokenSet)
        // A single credit has no other part that could hold the token.
        if (credits.size < 2) return false
        // The artist must match a whole credit part exactly as a token set.
        val artistIndex = credits.indexOfFirst { it == artistTokens }
        if (artistIndex < 0) return false
        return credits.withIndex().any { (i, tokens) -> i != artistIndex && token in tokens }
    }

    /**
     * True only for exactly one token shorter than 4 chars; empty or multi-token sets give false.
     */
    private fun Set<String>.isShortSingleToken(): Boolean = singleOrNull()?.length?.let { it < 4 } ?: false

    private fun String.isWithinOneEdit(s: String): Boolean {
        // A length gap of two or more always needs at least two edits.
        if (kotlin.math.abs(length - s.length) > 1) return false
        var i = 0
        var j = 0
        var edits = 0
        while (i < length && j < s.length) {
            if (this[i] == s[j]) {
                i++; j++; continue
            }
            edits++
            if (edits > 1) return false
            // On a mismatch the longer string skips a char (insert/delete); equal lengths advance
            // both (substitution).
            when {
                length > s.length -> i++
                length < s.length -> j++
                else -> { i++; j++ }
            }
        }
        // Characters left over past the loop count as edits: "abc" vs "abcd" ends with i = j = 3
        // and one spare char, so 0 + 0 + 1 = 1 passes.
        return edits + (length - i) + (s.length - j) <= 1
    }

    /**
     * Null text has no tag.
     */
    private fun String?.hasVersionTag(): Boolean = this?.let { VERSION_TAG.containsMatchIn(it) } ?: false
}

private fun StringBuilder.flushToken(tokens: MutableList<String>) {
    // A run of one letter is a lone single letter and is discarded.
    if (length >= 2) tokens.add(toString())
    // Reset so the next run starts empty.
    clear()
}
