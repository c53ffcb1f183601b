/*
 * Classifies source types, filters source lists, merges a root SourceInfo with its companions into
 * one SourceGroupInfo, and orders track sources. It holds no mutable state, so calls need no
 * order.
 */
package com.velnoro.djlibrary.domain.core

object SourceUtils {
    val rekordboxSourceTypes = setOf(
        SourceType.RekordboxFile,
        SourceType.RekordboxSoundcloud,
        SourceType.RekordboxTidal,
        SourceType.RekordboxBeatport,
        SourceType.RekordboxBeatsource
    )

    fun isRekordboxSourceType(type: SourceType): Boolean {
        return type in rekordboxSourceTypes
    }

    /**
     * Also accepts the plain Rekordbox type, which the set leaves out.
     */
    fun isRekordboxFamily(type: SourceType): Boolean {
        return type == SourceType.Rekordbox || isRekordboxSourceType(type)
    }

    /**
     * Drops each source whose type SourceTypeRules calls file-backed, then removes duplicates,
     * keeping first occurrences in order.
     */
    fun withoutRekordboxSources(sources: Iterable<Source>): List<Source> {
        return sources.filterNot { SourceTypeRules.isFileBacked(it.type) }.distinct()
    }

    internal fun combineSourceInfo(root: SourceInfo, children: List<SourceInfo>): SourceGroupInfo {
        val all = listOf(root) + children
        // A disabled root wins; otherwise any unauthorised source marks the whole group.
        val combinedStatus = when {
            // The root is always first here, so a Disabled child alone does not disable the group.
            all.first().status == SourceStatus.Disabled -> SourceStatus.Disabled
            all.any { it.status == SourceStatus.Unauthorised } -> SourceStatus.Unauthorised
            else -> SourceStatus.Active
        }
        // Pending changes add up across root and children, e.g. 2 and 3 give 5.
        return SourceGroupInfo(
            primary = root,
            companions = children,
            status = combinedStatus,
            pendingChanges = all.sumOf { it.pendingChanges }
        )
    }

    internal fun sortTrackSources(
        trackSources: List<TrackSource>,
        preferredRanks: Map<TrackSource, Int>
    ): List<TrackSource> {
        // Null ids sort after every real id; equal ids fall back to rank, with unranked last, and
        // stable sorting keeps input order on full ties.
        val idComparator = compareBy<TrackSource> { it.sourceTrackId ?: Long.MAX_VALUE }
        return trackSources.sortedWith(
            Comparator { left, right ->
                val primary = idComparator.compare(left, right)
                if (primary != 0) return@Comparator primary
                val leftRank = preferredRanks[left] ?: Int.MAX_VALUE
                val rightRank = preferredRanks[right] ?: Int.MAX_VALUE
                compareValues(leftRank, rightRank)
            }
        )
    }
}
