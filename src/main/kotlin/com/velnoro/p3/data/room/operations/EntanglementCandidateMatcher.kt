package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.EntanglementCandidateNormRow

/**
 * In-memory candidate prefilter over the tracks' normalised titles and artists.
 *
 * Each distinct normalised value is indexed once per kind (titles, artists). A query matches a
 * value when either one contains the other, with `%` and `_` in a value or query treated as LIKE
 * wildcards. The query substring lookups use the exact values and their lengths; values that
 * contain the query are found through a trigram index, falling back to a full scan of that kind's
 * values when the query is shorter than 3 characters or contains wildcards.
 */
class EntanglementCandidateMatcher() {
    /**
     * Index of distinct values for one kind. Each value gets an id; the tracks carrying it, the
     * sorted distinct value lengths, the ids of values containing wildcards and a trigram index are
     * kept alongside.
     */
    private class ValueIndex {
        private val ids = HashMap<String, Int>()
        private val values = ArrayList<String>()
        // tracks[id] holds the tracks carrying values[id]
        private val tracks = ArrayList<MutableSet<Long>>()
        // trigram -> ids of the values containing it
        private val byTrigram = HashMap<String, MutableList<Int>>()
        // distinct lengths of the indexed values, and the same sorted ascending
        private val lengthSet = HashSet<Int>()
        private var lengths: List<Int> = emptyList()
        private val wildcardValues = ArrayList<Int>()

        fun add(value: String, trackId: Long) {
            tracks[ids.getOrPut(value) { indexValue(value) }].add(trackId)
        }

        fun remove(value: String, trackId: Long) {
            // the value itself stays indexed, possibly with no tracks left
            ids[value]?.let { tracks[it].remove(trackId) }
        }

        private fun indexValue(value: String): Int {
            val index = values.size
            values.add(value)
            tracks.add(HashSet(2))
            if (lengthSet.add(value.length)) {
                // The list is re-sorted only when a new length appears.
                lengths = lengthSet.sorted()
            }
            if (value.hasWildcard()) {
                wildcardValues += index
            }
            if (value.length >= 3) {
                // Each id is added at most once per trigram, so repeated trigrams as in "aaaa"
                // don't produce duplicate entries.
                val substringsObserved = HashSet<String>()
                for (i in 0..value.length - 3) {
                    val substring = value.substring(i, i + 3)
                    if (substringsObserved.add(substring)) {
                        byTrigram.getOrPut(substring) { ArrayList() } += index
                    }
                }
            }
            return index
        }

        fun collect(q: String, out: MutableSet<Long>) {
            val matchingValues = HashSet<Int>()
            ids[q]?.let { matchingValues += it }
            // values contained in q: lengths is sorted, so stop at the first one longer than q
            for (length in lengths) {
                if (length > q.length) break
                // For q "abcd" and length 2, this looks up "ab", "bc" and "cd".
                for (i in 0..q.length - length) {
                    ids[q.substring(i, i + length)]?.let { matchingValues += it }
                }
            }
            // values with wildcards are matched as LIKE patterns against q
            for (index in wildcardValues) {
                if (containsLike(q, values[index])) {
                    matchingValues += index
                }
            }
            // values containing q
            if (!q.hasWildcard() && q.length >= 3) {
                val shortestSubstring = (0..q.length - 3)
                    .map { q.substring(it, it + 3) }
                    .minByOrNull { byTrigram[it]?.size ?: 0 } // 0 means no match guaranteed
                byTrigram[shortestSubstring]?.forEach { index ->
                    if (q in values[index]) matchingValues += index
                }
            } else {
                for (i in values.indices) {
                    if (containsLike(values[i], q)) {
                        matchingValues += i
                    }
                }
            }
            // A value's track set may be empty after removals, and then it contributes nothing.
            matchingValues.forEach { index -> out += tracks[index] }
        }
    }

    private data class TrackNorms(
        val title: String,
        val artists: MutableSet<String> = HashSet(2),
    )

    private val titles = ValueIndex()
    private val artists = ValueIndex()
    private var normsByTrack: Map<Long, TrackNorms> = emptyMap()

    constructor(rows: List<EntanglementCandidateNormRow>) : this() {
        update(rows)
    }

    // differential update: only tracks whose norms changed are re-indexed
    fun update(rows: List<EntanglementCandidateNormRow>) {
        val fresh = HashMap<Long, TrackNorms>(normsByTrack.size.coerceAtLeast(rows.size / 2))
        for (row in rows) {
            val norms = fresh.getOrPut(row.trackId) { TrackNorms(row.titleNorm) }
            if (row.artistNorm.isNotEmpty()) norms.artists += row.artistNorm
        }
        for ((trackId, old) in normsByTrack) {
            // Unindexing before indexing matters. A value shared by the old and new norms is
            // removed and then re-added, so the track keeps it.
            if (fresh[trackId] != old) unindex(trackId, old)
        }
        for ((trackId, new) in fresh) {
            if (normsByTrack[trackId] != new) index(trackId, new)
        }
        normsByTrack = fresh
    }

    private fun index(trackId: Long, norms: TrackNorms) {
        // An empty title is never indexed, since it would be contained in every query.
        if (norms.title.isNotEmpty()) titles.add(norms.title, trackId)
        for (artist in norms.artists) {
            artists.add(artist, trackId)
        }
    }

    private fun unindex(trackId: Long, norms: TrackNorms) {
        if (norms.title.isNotEmpty()) titles.remove(norms.title, trackId)
        for (artist in norms.artists) {
            artists.remove(artist, trackId)
        }
    }

    fun candidates(
        excludeTrackId: Long,
        normalisedTitle: String,
        sanitisedArtists: List<String>,
    ): List<Long> {
        // A blank title is skipped, since an empty query is contained in every value and would
        // match all tracks.
        if (normalisedTitle.isBlank() && sanitisedArtists.isEmpty()) return emptyList()
        val matches = HashSet<Long>()
        if (normalisedTitle.isNotBlank()) titles.collect(normalisedTitle, matches)
        for (artist in sanitisedArtists) {
            artists.collect(artist, matches)
        }
        matches.remove(excludeTrackId)
        // Sorting gives a deterministic order despite the hash set.
        return matches.sorted()
    }

    companion object {
        private fun String.hasWildcard(): Boolean = contains('%') || contains('_')

        // directional: needle is the (possibly wildcard) pattern searched for inside text
        fun containsLike(text: String, needle: String): Boolean {
            if (!needle.hasWildcard()) return needle in text
            // Wrapping in `%` makes the match a containment test rather than a whole-string match.
            return like(text.toCodePoints(), "%$needle%".toCodePoints())
        }

        /** Surrogate pairs merge into one element so `_` matches a whole astral code point. */
        private fun String.toCodePoints(): IntArray = buildList {
            var i = 0
            while (i < length) {
                val c = this@toCodePoints[i]
                // An unpaired surrogate stays as its own element.
                if (c.isHighSurrogate() && i + 1 < length && this@toCodePoints[i + 1].isLowSurrogate()) {
                    add(Character.toCodePoint(c, this@toCodePoints[i + 1]))
                    i += 2
                } else {
                    add(c.code)
                    i++
                }
            }
        }.toIntArray()

        /** `%` = any run, `_` = any single code point; no escape character is supported. */
        private fun like(text: IntArray, pattern: IntArray): Boolean {
            var t = 0
            var p = 0
            var star = -1
            var starText = 0
            while (t < text.size) {
                when {
                    // `_` consumes any one code point; any other non-`%` element must equal the
                    // text element exactly.
                    p < pattern.size && (pattern[p] == '_'.code || pattern[p] != '%'.code && pattern[p] == text[t]) -> {
                        t++; p++
                    }
                    p < pattern.size && pattern[p] == '%'.code -> {
                        star = p++; starText = t
                    }
                    star >= 0 -> {
                        // On a mismatch after a `%`, the `%` absorbs one more text element and
                        // matching resumes just after it. For "%ab%" against "xab", `%` first
                        // tries the empty run, fails on "x", then absorbs it.
                        p = star + 1; t = ++starText
                    }
                    else -> return false
                }
            }
            // Trailing `%`s match the empty run, so the pattern only has to be fully used apart
            // from them.
            while (p < pattern.size && pattern[p] == '%'.code) p++
            return p == pattern.size
        }
    }
}
