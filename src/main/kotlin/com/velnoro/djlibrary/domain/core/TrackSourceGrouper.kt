package com.velnoro.djlibrary.domain.core

import com.velnoro.p3.logging.Logger
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * Groups track sources and source infos into primary/companion groups.
 *
 * Track sources are deduped by (sourceType, sourceId, idAtSource) before grouping,
 * and a grouping call taking 5 ms or more is reported to the logger.
 */
object TrackSourceGrouper {

    /** Group track sources into instances with associated derived companions, returning instances and orphan companions. */
    fun group(
        trackSources: List<TrackSource>,
        logger: Logger = Logger.default()
    ): GroupedSources {
        // A monotonic mark keeps the perf timing unaffected by wall-clock changes.
        val start = TimeSource.Monotonic.markNow()

        // This holds each entry's input position for sorting; equal entries keep the index of
        // their last occurrence.
        val sourceIndex = trackSources.withIndex().associate { it.value to it.index }

        // Roots are the non-file-backed sources; distinctBy keeps the first entry for each (type,
        // id, idAtSource).
        val roots = trackSources
            .filterNot { SourceTypeRules.isFileBacked(it.source.type) }
            .distinctBy { Triple(it.source.type, it.source.id, it.idAtSource) }
        val derivedCompanions = trackSources
            .filter { SourceTypeRules.isFileBacked(it.source.type) }
            .distinctBy { Triple(it.source.type, it.source.id, it.idAtSource) }

        val sortedRoots = SourceUtils.sortTrackSources(roots, sourceIndex)
        val sortedDerived = SourceUtils.sortTrackSources(derivedCompanions, sourceIndex)

        // Pair each root with at most one unused companion of its family, taking the
        // first in [sortedDerived] order; the rest end up as orphan companions.
        val byFamily = LinkedHashMap<CompanionFamily?, MutableList<TrackSource>>()
        // Companions whose family is null go under a null key that no root looks up, so they
        // always end up orphaned.
        for (m in sortedDerived) {
            byFamily.getOrPut(SourceTypeRules.companionFamilyOf(m.source.type)) { mutableListOf() } += m
        }
        val usedCompanions = LinkedHashSet<TrackSource>()
        // Roots are visited in sorted order, so earlier roots claim companions first. A root with
        // no family gets none.
        val companionsForRoot = sortedRoots.associateWith { root ->
            val family = SourceTypeRules.companionFamilyOf(root.source.type) ?: return@associateWith emptyList()
            val candidate = byFamily[family]?.firstOrNull { it !in usedCompanions }
            if (candidate != null) {
                usedCompanions += candidate
                listOf(candidate)
            } else {
                emptyList()
            }
        }

        val sortedInstances = sortedRoots.map { root ->
            TrackInstance(primary = root, companions = companionsForRoot[root].orEmpty())
        }

        // Orphans keep the sortedDerived order.
        val orphanedCompanions = sortedDerived.filterNot { it in usedCompanions }

        val result = GroupedSources(groups = sortedInstances, orphanCompanions = orphanedCompanions)

        val elapsed = start.elapsedNow()
        // Only calls taking 5 ms or more are logged.
        if (elapsed >= 5.milliseconds) {
            logger.perf {
                "groupTrackSources took=${elapsed.toString()} sources=${trackSources.size} roots=${sortedRoots.size} companions=${sortedDerived.size} groups=${result.groups.size} orphanCompanions=${result.orphanCompanions.size}"
            }
        }

        return result
    }

    /**
     * Builds one [SourceGroupInfo] per non-file-backed source. Its candidates are the
     * file-backed sources of the same companion family, sorted by type, then id.
     */
    fun groupSources(sources: List<SourceInfo>): List<SourceGroupInfo> {
        // Despite the name, this holds the file-backed sources, sorted by type ordinal then id so
        // candidate order ignores input order.
        val allRoots = sources
            .filter { SourceTypeRules.isFileBacked(it.source.type) }
            .sortedWith(compareBy({ it.source.type.ordinal }, { it.source.id }))

        // This yields one group per non-file-backed source in input order. Unlike group, the same
        // candidate may be offered to several primaries.
        return sources
            .filterNot { SourceTypeRules.isFileBacked(it.source.type) }
            .map { map ->
                val candidates =
                    SourceTypeRules.companionFamilyOf(map.source.type)?.let { family ->
                        allRoots.filter { SourceTypeRules.companionFamilyOf(it.source.type) == family }
                    } ?: emptyList()
                SourceUtils.combineSourceInfo(map, candidates)
            }
    }
}
