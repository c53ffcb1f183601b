/*
 * Rewrites a filter tree so that tag filters also match tags linked to the requested ones, and
 * reports whether a tree holds any real filter. expandLinkedTagFilters gathers every tag key in
 * the tree, asks the DAO which link group each key belongs to, and loads the members of those
 * groups, keeping only members allowed by the current read mode. It then rebuilds the tree with
 * those expansions. Any-tag filters get the union of linked keys. All-tag filters become an AND of
 * any-tag clauses, one per distinct requested key.
 */
package com.velnoro.p3.data.room.components

import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.app.domain.filtering.Filter
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.HasAllTagsFilter
import com.velnoro.app.domain.filtering.HasAnyTagFilter
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.app.domain.filtering.NotFilter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FilterHelper(
    private val tagDao: TagDao,
    private val readMode: StateFlow<ReadMode> =
        MutableStateFlow(ReadMode.Legacy),
) {
    /**
     * True when the tree has no leaf Filter: null, empty groups, and groups or NOT nodes that wrap
     * only such nodes.
     */
    fun isTrivialFilter(node: FilterNode?): Boolean = when (node) {
        null -> true
        is FilterGroup -> node.nodes.isEmpty() || node.nodes.all { isTrivialFilter(it) }
        is NotFilter -> isTrivialFilter(node.node)
        is Filter<*> -> false
    }

    suspend fun expandLinkedTagFilters(node: FilterNode?): FilterNode? {
        if (node == null) return null

        // Runs on the subtree passed in, so each recursive call below repeats both DAO lookups for
        // its own part of the tree.
        val requestedKeys = linkedTagKeys(node)
        // Tag keys have the form "source:sourceId:tagIdAtSource".
        val linkGroupByKey = if (requestedKeys.isEmpty()) {
            emptyMap()
        } else {
            // Keys are rebuilt from each row in the requested format so they match the lookup
            // keys. A key with no returned row gets no entry and later stays unexpanded.
            tagDao.getLinkGroupsForTagKeys(requestedKeys).associate { row ->
                row.tagSource.toDomain().toString() + ":" + row.sourceId + ":" + row.tagIdAtSource to row.linkGroupId
            }
        }

        // Null link groups, meaning tags not linked to anything, are dropped so only real groups
        // are queried.
        val groupIds = linkGroupByKey.values.filterNotNull().distinct()
        val keysByLinkGroup = if (groupIds.isEmpty()) {
            emptyMap()
        } else {
            tagDao.getTagsInGroups(groupIds)
                .filter {
                    // Legacy mode drops incognito-typed tags, and current mode keeps only rows
                    // whose visibility is "User". A filtered-out member is never added by
                    // expansion.
                    when (readMode.value) {
                        ReadMode.Legacy -> TagType.fromString(it.type) !is TagType.Incognito
                        ReadMode.Current -> it.visibility == "User"
                    }
                }
                .groupBy { it.linkGroupId!! }
                .mapValues { (_, rows) ->
                    rows.map {
                        it.tagSource.toDomain().toString() + ":" + it.sourceId + ":" + it.tagIdAtSource
                    }.distinct()
                }
        }

        return when (node) {
            is FilterGroup -> node.copy(
                nodes = node.nodes.mapNotNull { expandLinkedTagFilters(it) }
            )
            is NotFilter -> {
                val inner = expandLinkedTagFilters(node.node)
                node.withNode(inner ?: node.node)
            }
            is HasAnyTagFilter -> node.copy(
                tagIds = expandKeys(linkGroupByKey, keysByLinkGroup, node.tagIds)
            )
            is HasAllTagsFilter -> expandAllTagNode(linkGroupByKey, keysByLinkGroup, node)
            is Filter<*> -> node
        }
    }

    private fun linkedTagKeys(node: FilterNode): List<String> {
        val keys = when (node) {
            is FilterGroup -> node.nodes.flatMap { linkedTagKeys(it) }
            is NotFilter -> linkedTagKeys(node.node)
            is HasAnyTagFilter -> node.tagIds
            is HasAllTagsFilter -> node.tagIds
            is Filter<*> -> emptyList()
        }
        // Removing duplicates means each key is sent to the DAO only once.
        return keys.distinct()
    }

    private suspend fun expandTagKeyToGroup(
        linkGroupByKey: Map<String, Long?>,
        keysByLinkGroup: Map<Long, List<String>>,
        key: String
    ): List<String> {
        // Example: key "a" with no group returns ["a"]. Key "a" in group 7 with visible members
        // "a" and "b" returns ["a","b"]. If the group has no visible members, the result falls
        // back to ["a"].
        val linkGroupId = linkGroupByKey[key] ?: return listOf(key)
        return keysByLinkGroup[linkGroupId] ?: listOf(key)
    }

    private suspend fun expandKeys(
        linkGroupByKey: Map<String, Long?>,
        keysByLinkGroup: Map<Long, List<String>>,
        keys: List<String>
    ): List<String> {
        if (keys.isEmpty()) return emptyList()
        return keys
            .flatMap { expandTagKeyToGroup(linkGroupByKey, keysByLinkGroup, it) }
            .distinct()
    }

    private suspend fun expandAllTagNode(
        linkGroupByKey: Map<String, Long?>,
        keysByLinkGroup: Map<Long, List<String>>,
        filter: HasAllTagsFilter,
    ): FilterNode {
        // Two requested keys in the same link group produce equal clauses, and the outer distinct
        // merges them into one.
        val expandedClauses = filter.tagIds
            .map { key ->
                expandTagKeyToGroup(linkGroupByKey, keysByLinkGroup, key).distinct()
            }
            .distinct()

        // Example: tagIds ["x","y"] with x linked to z gives AND(any[x,z], any[y]). One clause
        // becomes a single HasAnyTagFilter. Empty tagIds leaves the filter unchanged.
        return when (expandedClauses.size) {
            0 -> filter
            1 -> HasAnyTagFilter(filter.propertyName, expandedClauses.first())
            else -> FilterGroup(
                nodes = expandedClauses.map { clauseValues ->
                    HasAnyTagFilter(filter.propertyName, clauseValues)
                },
                operator = LogicalOperator.AND,
            )
        }
    }
}
