package com.velnoro.data.sync

/**
 * Pure merge logic for string-encoded sync sets.
 *
 * ## Encoding
 * A synced set stores each entry as `"<stampMs><sep><+|-><sep><rawPayload>"`, where [SEP]
 * ('\u0003') is the outer delimiter.
 *
 * ## Merge rule
 * Latest stamp wins per `rawPayload`; on an exact stamp tie, the dropped ("-") entry wins.
 */
internal object SyncEntryMerger {
    private const val SEP = "\u0003"

    /**
     * Example: pair "a", stamp 5, dropped gives "5", "-", "a" joined by SEP.
     */
    fun encodePair(pair: String, stampMs: Long, kept: Boolean): String =
        listOf(stampMs.toString(), if (kept) "+" else "-", pair).joinToString(SEP)

    private data class Entry(val pair: String, val stampMs: Long, val kept: Boolean)

    private fun parsePair(s: String): Entry? {
        val parts = s.split(SEP)
        // A payload containing SEP splits into more than three parts, so it is rejected here and
        // passed through unmerged, as is a blank payload.
        if (parts.size != 3 || parts[2].isBlank()) return null
        // A non-numeric stamp, or one outside Long range, makes the entry unparseable.
        val stamp = parts[0].toLongOrNull() ?: return null
        val kept = when (parts[1]) {
            "+" -> true
            "-" -> false
            else -> return null
        }
        return Entry(parts[2], stamp, kept)
    }

    /**
     * The set of joined entries that a merge of [local]/[remote] would produce. An unparseable
     * entry is passed through unchanged and never merged against a sibling entry rather than
     * discarded.
     */
    fun mergeLatest(local: Set<String>, remote: Set<String>): Set<String> {
        // Set union drops exact duplicates, so an entry on both sides counts once.
        val all = local + remote
        val parsed = all.associateWith { parsePair(it) }
        val unparseable = parsed.filterValues { it == null }.keys
        val bestPerPair = parsed.values.filterNotNull()
            .groupBy { it.pair }
            .map { (_, entries) ->
                // "later stamp wins; on a tie, dropped wins" — see [SyncEntryMerger]'s doc.
                val best = entries.maxWith(compareBy({ it.stampMs }, { !it.kept }))
                encodePair(best.pair, best.stampMs, best.kept)
            }
        // Unparseable entries stay verbatim beside one winner per payload, so unreadable input is
        // never lost.
        return unparseable + bestPerPair
    }

    /** The `rawPayload` of every entry in [entries] known-kept by a merge of the whole set. */
    fun keptPairs(entries: Set<String>): Set<String> =
        mergeLatest(entries, emptySet()).mapNotNull(::parsePair)
            .filter { it.kept }
            .mapTo(mutableSetOf()) { it.pair }

    /** The latest stamp seen for each distinct `rawPayload` in [entries], ignoring kept state. */
    fun latestStamps(entries: Set<String>): Map<String, Long> =
        entries.mapNotNull(::parsePair).groupBy { it.pair }.mapValues { it.value.maxOf { e -> e.stampMs } }
}
