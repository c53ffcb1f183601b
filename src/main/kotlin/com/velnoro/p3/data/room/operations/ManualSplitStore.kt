package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity
import kotlin.time.Clock

/**
 * Stores manual-split pairs: pairs of source identities that were placed in
 * different segments of a merge and are therefore recorded as split.
 *
 * Identities are derived from [SourceTrackEntity] rows via [identityOf] — the
 * same identity key the pair set is built from, so membership tests line up.
 */
class ManualSplitStore(
    private val trackSplitPairDao: TrackSplitPairDao,
    private val sourceTrackDao: SourceTrackDao,
) {

    /**
     * Records the split pairs implied by [instances]: one inner list per
     * segment, holding that segment's source rows, each reduced to its identity
     * key (see [identityOf]). Every cross-segment pair of distinct identities
     * becomes a split pair.
     *
     * Segments without any identity are dropped; a grouping with fewer than two
     * segments produces no pairs.
     */
    suspend fun recordSplit(instances: List<List<SourceTrackEntity>>) {
        // Null identities (Tangle rows, blank ids) drop out, and the linked set removes repeats
        // within a segment. Segments left empty are removed, so they never pair.
        val splits = instances.map { segment -> segment.mapNotNullTo(linkedSetOf()) { identityOf(it) } }
            .filter { it.isNotEmpty() }
        // All pairs from one call share this timestamp.
        val now = Clock.System.now().toEpochMilliseconds()
        // Example: segments {A}, {B, C} give the pairs (A, B) and (A, C). Pairs are formed only
        // across segments, never within one.
        val pairs = buildSet {
            for (i in splits.indices) {
                for (j in i + 1 until splits.size) {
                    for (a in splits[i]) {
                        for (b in splits[j]) {
                            // An identity found in two segments is never recorded as split from
                            // itself.
                            if (a == b) continue
                            // Canonical order: identityA is the smaller identity.
                            add(if (a <= b) TrackSplitPairEntity(a, b, now) else TrackSplitPairEntity(b, a, now))
                        }
                    }
                }
            }
        }
        // Skips the DAO call when there is nothing to insert.
        if (pairs.isNotEmpty()) trackSplitPairDao.insertAll(pairs.toList())
    }

    /**
     * Every stored split pair as a canonical `min|max` key (see [pairKey]).
     */
    suspend fun splitPairs(): Set<String> =
        trackSplitPairDao.getAll().mapTo(linkedSetOf()) { pairKey(it.identityA, it.identityB) }

    /**
     * @param trackIds the track ids whose source identities are wanted.
     * @return for each track with linked source rows, the set of source
     *   identities ([identityOf]) among those rows. Tracks without any linked
     *   source row are absent from the result.
     */
    suspend fun identitiesByTrack(trackIds: Collection<Long>): Map<Long, Set<String>> {
        // Ids are deduplicated, then queried in batches of at most 500.
        val sourceTracks = trackIds
            .distinct()
            .chunked(QUERY_CHUNK_SIZE)
            .flatMap { sourceTrackDao.getByParentTrackIds(it) }
        // A track whose rows all lack an identity maps to an empty set rather than being absent.
        return sourceTracks.groupBy { it.parentTrackId }
            .mapValues { (_, rows) -> rows.mapNotNullTo(linkedSetOf(), ::identityOf) }
    }

    companion object {
        private const val QUERY_CHUNK_SIZE = 500

        /**
         * The canonical source-identity key `TYPE:idAtSource` for a
         * [SourceTrackEntity], or null for Tangle rows and rows with a blank
         * id at the source.
         */
        fun identityOf(row: SourceTrackEntity): String? =
            if (row.sourceType == SourceTypeEntity.Tangle || row.idAtSource.isBlank()) {
                // Null keeps this row out of every split pair and every pair key.
                null
            } else {
                "${row.sourceType.name}:${row.idAtSource}"
            }

        /** Canonical order-insensitive key for an unordered pair of identities. */
        fun pairKey(a: String, b: String): String =
            if (a <= b) "$a|$b" else "$b|$a"

        /**
         * True iff any cross-side pair of identities ([a], [b]) is one of the
         * split pair keys in [set]. An empty [set] short-circuits to false.
         */
        fun isSplit(set: Set<String>, a: Set<String>, b: Set<String>): Boolean {
            if (set.isEmpty()) return false
            // Uses the same min-first order as recordSplit, so stored pairs and lookups agree.
            // Example: x = "b", y = "a" checks "a|b". An empty a or b also yields false.
            return a.any { x -> b.any { y -> pairKey(x, y) in set } }
        }
    }
}
