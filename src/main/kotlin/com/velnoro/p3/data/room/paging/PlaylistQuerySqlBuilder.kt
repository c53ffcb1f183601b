/*
 * Builds the Room raw SQL that lists one playlist's track occurrences in position order,
 * optionally narrowed by a user filter tree. buildFilterSql prepares the filter. It removes
 * clauses that only select this same playlist, expands linked tags, moves track-id constraints
 * into a CTE and renders the rest as a WHERE clause. buildAllOccurrenceKeysQuery then combines
 * that result with the playlist key, status and visibility predicates. Bind arguments must be
 * listed in the same order as their placeholders appear in the final SQL text.
 */
package com.velnoro.p3.data.room.paging

import androidx.room3.RoomRawQuery
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.HasAllTagsFilter
import com.velnoro.app.domain.filtering.HasAnyTagFilter
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.app.domain.filtering.TrackIdFilterExtractor
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.p3.data.room.FilterQueryBuilder
import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.TrackVisibilitySql
import com.velnoro.p3.data.room.bindTypedArgs
import com.velnoro.p3.data.room.components.FilterHelper
import com.velnoro.p3.data.room.migration.ReadMode

internal class PlaylistQuerySqlBuilder(
    private val playlistKey: TagDbKey,
    private val filterHelper: FilterHelper,
    private val filterNode: FilterNode?,
    scope: TrackVisibilityScope,
    mode: ReadMode
) {
    private val queryBuilder = FilterQueryBuilder(readMode = mode, visibilityScope = scope)
    private val occurrenceVisibilityPredicate =
        TrackVisibilitySql.sourceTrackVisibilityPredicate("stpp.source_track_id", scope)

    suspend fun buildFilterSql(): PlaylistFilterSql {
        // Stripping runs before linked-tag expansion, so it matches the playlist's tag id as
        // written in the filter.
        val excludingCurrentPlaylistFilter =
            filterNode?.withoutCurrentPlaylistScope(playlistKey)
        val expandedFilterNode = excludingCurrentPlaylistFilter
            ?.let { filterHelper.expandLinkedTagFilters(it) }
        val (trackIdFilter, remainingFilter) =
            TrackIdFilterExtractor.extractTrackIds(expandedFilterNode)
        val whereClause = queryBuilder.buildTrackWhereClause(remainingFilter)
        val trackIdCte = trackIdFilter?.let { queryBuilder.buildTrackIdCte(it) }
        return PlaylistFilterSql(
            ctePrefix = trackIdCte?.sqlPrefix.orEmpty(),
            whereClause = whereClause,
            trackIdPredicate = trackIdCte?.predicate,
            trackIdArgs = trackIdCte?.args.orEmpty()
        )
    }

    fun buildAllOccurrenceKeysQuery(
        playlistFilter: PlaylistFilterSql,
        limit: Int? = null,
        offset: Int = 0
    ): RoomRawQuery {
        // The tracks join is added only when some predicate needs parent-track columns; an empty
        // filter uses the bare playlist predicate.
        val needsParentTrackFilters = playlistFilter.trackIdPredicate != null ||
            playlistFilter.whereClause.sql.isNotBlank()
        val parentTracksJoin = if (needsParentTrackFilters) {
            "INNER JOIN tracks ON tracks.track_id = st.parent_track_id"
        } else {
            ""
        }
        val baseWhere = if (needsParentTrackFilters) {
            playlistBaseWhere(playlistFilter)
        } else {
            playlistTagWhere()
        }
        val args = if (needsParentTrackFilters) {
            // The CTE arguments come first because ctePrefix precedes the SELECT, then the three
            // stpp placeholders, then the WHERE-clause arguments that playlistBaseWhere appends
            // last.
            playlistFilter.trackIdArgs + playlistArgs() + playlistFilter.whereClause.args
        } else {
            playlistArgs()
        }
        // A null limit omits LIMIT entirely. Negative values are clamped, so limit -5 with offset
        // -2 becomes LIMIT 0 OFFSET 0. Equal positions are ordered by source_track_id so paging
        // stays stable.
        val sql = """
            ${playlistFilter.ctePrefix}
            SELECT
                st.parent_track_id AS parentTrackId,
                stpp.position AS position
            FROM source_track_playlist_positions stpp
            INNER JOIN source_tracks st ON st.id = stpp.source_track_id
            $parentTracksJoin
            WHERE $baseWhere
            ORDER BY stpp.position ASC, stpp.source_track_id ASC
            ${limit?.let {
                "LIMIT ${it.coerceAtLeast(0)} OFFSET ${offset.coerceAtLeast(0)}"
            }.orEmpty()}
        """.trimIndent()
        return RoomRawQuery(sql) { statement ->
            statement.bindTypedArgs(args)
        }
    }

    /**
     * The order matches the three placeholders at the start of playlistTagWhere.
     */
    fun playlistArgs(): List<Any> =
        listOf(
            playlistKey.tagSource.name,
            playlistKey.sourceId,
            playlistKey.tagIdAtSource
        )

    fun playlistTagWhere(): String = buildString {
        append(
            """
            stpp.tag_source = ?
              AND stpp.source_id = ?
              AND stpp.tag_id_at_source = ?
              AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        """.trimIndent()
        )
        // The visibility predicate adds no bind arguments; when it is null, no clause is appended.
        occurrenceVisibilityPredicate?.let { predicate ->
            append("\n  AND ($predicate)")
        }
    }

    /**
     * Each optional fragment is parenthesised so an OR inside it cannot escape the surrounding AND
     * chain.
     */
    fun playlistBaseWhere(playlistFilter: PlaylistFilterSql): String = buildString {
        append(playlistTagWhere())
        if (playlistFilter.trackIdPredicate != null) {
            append("\n              AND (")
            append(playlistFilter.trackIdPredicate)
            append(")")
        }
        if (playlistFilter.whereClause.sql.isNotBlank()) {
            append("\n              AND (")
            append(playlistFilter.whereClause.sql)
            append(")")
        }
    }

    // Drops tag filters that select the current playlist, which the query is already scoped to.
    private fun FilterNode.withoutCurrentPlaylistScope(key: TagDbKey): FilterNode? {
        // The id must match the strings stored in the filters' tagIds, built as source name,
        // source id and id at source joined by colons.
        val tagId = "${key.tagSource.name}:${key.sourceId}:${key.tagIdAtSource}"
        return stripCurrentPlaylistScope(this, tagId)
    }

    /**
     * An all-tags filter counts only when this tag is its sole member, because requiring further
     * tags still narrows the result.
     */
    private fun isCurrentPlaylistScope(node: FilterNode, tagId: String): Boolean =
        when (node) {
            is HasAnyTagFilter -> node.tagIds.contains(tagId)
            is HasAllTagsFilter -> node.tagIds.size == 1 && node.tagIds.contains(tagId)
            else -> false
        }

    /**
     * Within this playlist, every row carries the playlist tag. An any-tag filter naming it is
     * therefore always true and is dropped. An all-tags filter loses just that id and is dropped
     * when it becomes empty.
     */
    private fun stripCurrentPlaylistScope(node: FilterNode, tagId: String): FilterNode? =
        when (node) {
            is HasAnyTagFilter -> if (node.tagIds.contains(tagId)) null else node
            is HasAllTagsFilter -> {
                val remaining = node.tagIds.filterNot { it == tagId }
                node.copy(tagIds = remaining).takeIf { it.tagIds.isNotEmpty() }
            }
            is FilterGroup -> {
                // An OR group with an always-true child is itself always true, so the whole group
                // is removed.
                if (node.operator == LogicalOperator.OR &&
                    node.nodes.any { isCurrentPlaylistScope(it, tagId) }
                ) {
                    null
                } else {
                    val remainingNodes =
                        node.nodes.mapNotNull { child -> stripCurrentPlaylistScope(child, tagId) }
                    // Groups collapse after stripping. For example, AND(all[P, A], any[P]) leaves
                    // only all[A], which is returned without the group.
                    when (remainingNodes.size) {
                        0 -> null
                        1 -> remainingNodes.first()
                        else -> node.copy(nodes = remainingNodes)
                    }
                }
            }
            else -> node
        }
}
