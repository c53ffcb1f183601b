/*
 * Turns a filter tree into a parameterized RoomRawQuery for tracks or tags. Each public builder
 * renders the tree through nodeSql, which sends each leaf to tagFilterSql or trackFilterSql and on
 * to comparison, textMatch or dateRange. Every step writes `?` into the SQL text and appends the
 * value to one shared args list at that moment. Binding is positional, so args must be appended in
 * exactly the order their placeholders appear in the final text. trackQuery and raw join the
 * pieces, and bindTypedArgs binds the list from index 1 when Room runs the statement.
 */
package com.velnoro.p3.data.room

import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteStatement
import com.velnoro.app.domain.filtering.BetweenFilter
import com.velnoro.app.domain.filtering.ContainsFilter
import com.velnoro.app.domain.filtering.DateAfterFilter
import com.velnoro.app.domain.filtering.DateBeforeFilter
import com.velnoro.app.domain.filtering.DateBetweenFilter
import com.velnoro.app.domain.filtering.DateEqualsFilter
import com.velnoro.app.domain.filtering.EndsWithFilter
import com.velnoro.app.domain.filtering.EqualsFilter
import com.velnoro.app.domain.filtering.Filter
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.GreaterThanFilter
import com.velnoro.app.domain.filtering.GreaterThanOrEqualsFilter
import com.velnoro.app.domain.filtering.HasAllTagsFilter
import com.velnoro.app.domain.filtering.HasAnyTagFilter
import com.velnoro.app.domain.filtering.InListFilter
import com.velnoro.app.domain.filtering.IsNotNullFilter
import com.velnoro.app.domain.filtering.IsNullFilter
import com.velnoro.app.domain.filtering.LessThan
import com.velnoro.app.domain.filtering.LessThanOrEquals
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.app.domain.filtering.NotEquals
import com.velnoro.app.domain.filtering.NotFilter
import com.velnoro.app.domain.filtering.NotInList
import com.velnoro.app.domain.filtering.StartsWithFilter
import com.velnoro.app.domain.filtering.WildcardFilter
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.domain.sort.SortDirection
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

/**
 * Binds typed args to this statement, in list order starting at index 1.
 * Arguments of unsupported types are skipped.
 * @param args The typed arguments to bind in order
 */
fun SQLiteStatement.bindTypedArgs(args: List<Any>) {
    // SQLite parameters are 1-based, so element 0 binds to ?1.
    args.forEachIndexed { index, arg ->
        val bindIndex = index + 1
        // An unsupported type leaves its slot unbound without throwing. The index still advances,
        // so later arguments keep their positions. Float is widened to Double because there is no
        // float binding.
        when (arg) {
            is String -> bindText(bindIndex, arg)
            is Int -> bindInt(bindIndex, arg)
            is Long -> bindLong(bindIndex, arg)
            is Double -> bindDouble(bindIndex, arg)
            is Float -> bindDouble(bindIndex, arg.toDouble())
            is Boolean -> bindBoolean(bindIndex, arg)
            is ByteArray -> bindBlob(bindIndex, arg)
            // other types are left unbound
            else -> {}
        }
    }
}

/** Start of this calendar day as epoch milliseconds, in the system time zone. */
internal fun LocalDate.startOfDayEpochMs(): Long =
    atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()

/** Start of the next calendar day, as epoch milliseconds, in the system time zone. */
internal fun LocalDate.nextDayStartEpochMs(): Long =
    plus(1, DateTimeUnit.DAY).startOfDayEpochMs()

/**
 * Turns a filter tree ([FilterNode]) into SQL over the library tables: track lists, track
 * counts and durations, track-id searches, and tag lists and counts ([EntityType.Tag]).
 *
 * Every value goes into the bound args, never into the SQL text. Property names are those of
 * the filter rows (see CanonicalFilterFieldKey) and of the older filter trees ("tags",
 * "playlists", "genres", "comments", "starRating", "addedAt", "sourceType", "trackId").
 * Tracks outside [visibilityScope] are left out of every track query.
 */
class FilterQueryBuilder(
    private val entityType: EntityType = EntityType.Track,
    private val readMode: ReadMode = ReadMode.Current,
    private val visibilityScope: TrackVisibilityScope = TrackVisibilityScope.VisibleOnly,
    private val filterNode: FilterNode? = null,
) {
    enum class EntityType { Track, Tag }

    /** A WHERE condition (without the keyword; blank for none) and its args in bind order. */
    data class WhereClause(val sql: String, val args: List<Any>)

    /** A `WITH` prefix listing track ids, the predicate that reads it, and the ids as args. */
    data class TrackIdCte(val sqlPrefix: String, val predicate: String, val args: List<Any>)

    // With no argument this uses the constructor's filterNode. The filter SQL and the visibility
    // predicate are ANDed, and each is wrapped in parentheses so an OR inside the filter cannot
    // join with the outer AND. If both are absent the SQL is blank, and trackQuery then adds no
    // WHERE.
    fun buildTrackWhereClause(filter: FilterNode? = filterNode): WhereClause {
        /**
         * Only the filter adds args here. The visibility predicate is added as text with no binds.
         */
        val args = mutableListOf<Any>()
        val parts = listOfNotNull(
            filter?.let { nodeSql(it, args, tagLevel = false) },
            TrackVisibilitySql.trackVisibilityPredicate("tracks.track_id", visibilityScope),
        )
        return WhereClause(parts.joinToString(" AND ") { "($it)" }, args)
    }

    // The ids are listed in a WITH clause rather than an IN list. The predicate reads that clause
    // by the name filter_track_ids.
    fun buildTrackIdCte(trackIds: Set<Long>): TrackIdCte {
        // An empty set yields the predicate "0". trackQuery still ANDs it in, so no ids means no
        // tracks, not all tracks.
        if (trackIds.isEmpty()) return TrackIdCte("", "0", emptyList())
        // There is one "(?)" row per id. For {5, 9} this gives "VALUES (?), (?)" with args [5, 9].
        // Both come from the same set iteration, so rows and args line up.
        val rows = trackIds.joinToString(", ") { "(?)" }
        return TrackIdCte(
            sqlPrefix = "WITH filter_track_ids(track_id) AS (VALUES $rows)",
            predicate = "tracks.track_id IN (SELECT track_id FROM filter_track_ids)",
            args = trackIds.toList(),
        )
    }

    // The filterNode parameter shadows the constructor property. It is passed on explicitly, so
    // the constructor's filter is not used here.
    fun buildLoadQuery(
        filterNode: FilterNode?,
        sortBy: String?,
        sortDirection: SortDirection = SortDirection.NONE,
        limit: Int,
        offset: Int,
    ): RoomRawQuery = trackQuery(null, buildTrackWhereClause(filterNode), "tracks.*", orderBy(sortBy, sortDirection), limit, offset)

    // The CTE args come before the WHERE args because the WITH prefix precedes the WHERE text.
    fun buildLoadQueryWithTrackIds(
        trackIds: Set<Long>,
        remainingFilter: FilterNode?,
        sortBy: String?,
        sortDirection: SortDirection = SortDirection.NONE,
        limit: Int,
        offset: Int,
    ): RoomRawQuery = trackQuery(
        buildTrackIdCte(trackIds), buildTrackWhereClause(remainingFilter), "tracks.*", orderBy(sortBy, sortDirection), limit, offset,
    )

    // limit is null, so there is no LIMIT clause and the offset 0 is never bound. COALESCE makes
    // totalDuration 0 when no track matches.
    fun buildStatsQuery(filterNode: FilterNode?): RoomRawQuery =
        trackQuery(null, buildTrackWhereClause(filterNode), STATS_COLUMNS, null, null, 0)

    fun buildStatsQueryWithTrackIds(trackIds: Set<Long>, remainingFilter: FilterNode?): RoomRawQuery =
        trackQuery(buildTrackIdCte(trackIds), buildTrackWhereClause(remainingFilter), STATS_COLUMNS, null, null, 0)

    fun buildTrackIdSearchQuery(filterNode: FilterNode?): RoomRawQuery =
        trackQuery(null, buildTrackWhereClause(filterNode), "tracks.track_id", null, null, 0)

    /** Tracks whose title, artists or albums contain every token, within [existingFilter]. */
    fun buildCoreTrackIdSearchQuery(tokens: List<String>, existingFilter: FilterNode?): RoomRawQuery? =
        buildPhaseTrackIdSearchQuery(tokens, CORE_SEARCH_PROPERTIES, existingFilter)

    /**
     * Tracks where every token is contained in at least one of [propertyNames], within
     * [existingFilter]. Null when no property can be searched as text.
     */
    fun buildPhaseTrackIdSearchQuery(
        tokens: List<String>,
        propertyNames: List<String>,
        existingFilter: FilterNode?,
    ): RoomRawQuery? {
        // Only properties in TEXT_PROPERTIES or with a multi-value target remain, so a name such
        // as "bpm" is dropped.
        val searchable = propertyNames.filter { trackTextTarget(it) != null }
        // Returns null here rather than a query with no search condition.
        if (searchable.isEmpty() || tokens.isEmpty()) return null
        // For tokens ["deep", "house"] and properties title and artist this gives (title contains
        // deep OR artist contains deep) AND (title contains house OR artist contains house).
        val search = FilterGroup(
            tokens.map { token -> FilterGroup(searchable.map { ContainsFilter(it, token) }, LogicalOperator.OR) },
            LogicalOperator.AND,
        )
        // The existing filter is ANDed in, and buildTrackWhereClause adds the visibility predicate
        // on top.
        val node = if (existingFilter != null) FilterGroup(listOf(existingFilter, search), LogicalOperator.AND) else search
        return buildTrackIdSearchQuery(node)
    }

    // Tag queries go through tagWhere with tagLevel true and add no visibility predicate.
    fun buildTagStatsQuery(filterNode: FilterNode? = null): RoomRawQuery {
        val where = tagWhere(filterNode)
        return raw("SELECT COUNT(*) AS totalTagCount FROM tags${whereSql(where.sql)}", where.args)
    }

    fun buildLoadTagQuery(
        filterNode: FilterNode?,
        sortBy: String?,
        sortDirection: SortDirection,
        pageSize: Int = -1,
        offset: Int = 0,
    ): RoomRawQuery {
        val where = tagWhere(filterNode)
        // Any direction other than DESC, including NONE, becomes ASC.
        val direction = if (sortDirection == SortDirection.DESC) "DESC" else "ASC"
        // With no sort key or direction NONE, tags sort by name alone. Otherwise the chosen
        // expression leads and name breaks ties.
        val order = when {
            sortDirection == SortDirection.NONE || sortBy == null -> "tags.name COLLATE NOCASE ASC"
            else -> "${tagSortExpression(sortBy)} $direction, tags.name COLLATE NOCASE ASC"
        }
        // tag_source, source_id and tag_id_at_source come last as further tie-breakers. They keep
        // tags with equal names in a fixed order across pages.
        val sql = "SELECT tags.* FROM tags${whereSql(where.sql)} ORDER BY $order, tags.tag_source, tags.source_id, " +
            "tags.tag_id_at_source LIMIT ? OFFSET ?"
        // The filter args come first, then pageSize and offset for LIMIT ? OFFSET ?. The default
        // pageSize of -1 relies on SQLite treating a negative LIMIT as no limit.
        return raw(sql, where.args + pageSize + offset)
    }

    /** Tags holding at least one track that matches [filterNode]. */
    fun buildTagQueryForTrackFilter(filterNode: FilterNode?): RoomRawQuery {
        val args = mutableListOf<Any>()
        // A null filter leaves the condition null. orEmpty then drops the WHERE, so every tag is
        // returned.
        val condition = filterNode?.let { tagHasTrackMatching(nodeSql(it, args, tagLevel = false)) }
        return raw("SELECT tags.* FROM tags${whereSql(condition.orEmpty())} ORDER BY tags.name COLLATE NOCASE ASC", args)
    }

    // ---- track queries ----

    private fun trackQuery(
        cte: TrackIdCte?,
        where: WhereClause,
        columns: String,
        orderBy: String?,
        limit: Int?,
        offset: Int,
    ): RoomRawQuery {
        // The CTE predicate comes before the filter conditions, matching the args order built
        // below. A blank WHERE is dropped so it does not leave an empty "()".
        val conditions = listOfNotNull(cte?.predicate, where.sql.takeIf { it.isNotBlank() })
        val sql = buildString {
            // An empty prefix comes from an empty id set. It is skipped, while its "0" predicate
            // stays among the conditions.
            if (cte != null && cte.sqlPrefix.isNotEmpty()) append(cte.sqlPrefix).append('\n')
            append("SELECT ").append(columns).append(" FROM tracks")
            append(whereSql(conditions.joinToString(" AND ") { "($it)" }))
            if (orderBy != null) append(" ORDER BY ").append(orderBy)
            if (limit != null) append(" LIMIT ? OFFSET ?")
        }
        // The args follow the placeholder order in the text: CTE ids first, then WHERE values,
        // then limit and offset.
        val args = cte?.args.orEmpty() + where.args + (if (limit != null) listOf(limit, offset) else emptyList())
        return raw(sql, args)
    }

    // For sortBy "bpm" with DESC this returns "(tracks.bpm) IS NULL, tracks.bpm DESC, tracks.title
    // COLLATE NOCASE ASC, tracks.track_id ASC". IS NULL gives 0 before 1, so empty values fall
    // last.
    internal fun orderBy(sortBy: String?, direction: SortDirection): String {
        val fallback = "tracks.title COLLATE NOCASE ASC, tracks.track_id ASC"
        if (sortBy == null || direction == SortDirection.NONE) return fallback
        val dir = if (direction == SortDirection.DESC) "DESC" else "ASC"
        val terms = when (sortBy) {
            "key" -> musicalKeyOrderTerms("tracks.key_note", dir)
            else -> {
                // An unknown sort key returns only the fallback, without the NULL-ordering term.
                val expression = trackSortExpression(sortBy) ?: return fallback
                // Empty values sort last in both directions.
                "($expression) IS NULL, $expression $dir"
            }
        }
        // The fallback is always appended as a tie-breaker, which ends with track_id.
        return "$terms, $fallback"
    }

    // Artist uses the lowest position, genre the alphabetically first name, and album whichever
    // row LIMIT 1 returns. Other keys go to scalarColumn, which may return null.
    private fun trackSortExpression(sortBy: String): String? = when (sortBy) {
        "title" -> "tracks.title COLLATE NOCASE"
        "artist", "artists" -> "(SELECT ta.artist_name FROM track_artists ta WHERE ta.track_id = tracks.track_id ORDER BY ta.position LIMIT 1) COLLATE NOCASE"
        "album", "albums" -> "(SELECT a.name FROM track_albums tal JOIN albums a ON a.album_id = tal.album_id WHERE tal.track_id = tracks.track_id LIMIT 1) COLLATE NOCASE"
        "genre", "genres" -> "(SELECT MIN(tg.genre_name) FROM track_genres tg WHERE tg.track_id = tracks.track_id) COLLATE NOCASE"
        else -> scalarColumn(sortBy)
    }

    // ---- tag queries ----

    private fun tagWhere(filterNode: FilterNode?): WhereClause {
        val args = mutableListOf<Any>()
        // A null filter gives a blank SQL string, and whereSql turns that into no WHERE clause.
        val sql = filterNode?.let { nodeSql(it, args, tagLevel = true) }.orEmpty()
        return WhereClause(sql, args)
    }

    // Unknown tag sort keys fall back to the name.
    private fun tagSortExpression(sortBy: String): String = when (sortBy) {
        "type" -> "tags.type"
        "source" -> "tags.tag_source"
        "trackCount" -> TAG_TRACK_COUNT
        else -> "tags.name COLLATE NOCASE"
    }

    // The join gives the tracks table its own name, so a track condition written against tracks.*
    // works here unchanged. Only links in LIVE_STATUSES count.
    private fun tagHasTrackMatching(trackCondition: String): String = """
        EXISTS (
            SELECT 1 FROM source_track_tags stt_f
            INNER JOIN source_tracks st_f ON st_f.id = stt_f.source_track_id
            INNER JOIN tracks ON tracks.track_id = st_f.parent_track_id
            WHERE stt_f.tag_source = tags.tag_source AND stt_f.source_id = tags.source_id
              AND stt_f.tag_id_at_source = tags.tag_id_at_source
              AND stt_f.status IN $LIVE_STATUSES
              AND ($trackCondition)
        )
    """.trimIndent()

    // ---- filter nodes ----

    private fun nodeSql(node: FilterNode, args: MutableList<Any>, tagLevel: Boolean): String = when (node) {
        is FilterGroup -> {
            // Children are rendered left to right, so their args are appended in the order their
            // placeholders appear.
            val parts = node.nodes.map { "(${nodeSql(it, args, tagLevel)})" }
            when {
                // An empty AND group keeps everything, an empty OR group nothing.
                parts.isEmpty() -> if (node.operator == LogicalOperator.AND) "1 = 1" else "1 = 0"
                else -> parts.joinToString(if (node.operator == LogicalOperator.AND) " AND " else " OR ")
            }
        }
        is NotFilter -> "NOT (${nodeSql(node.node, args, tagLevel)})"
        is Filter<*> -> if (tagLevel) tagFilterSql(node, args) else trackFilterSql(node, args)
    }

    private fun tagFilterSql(filter: Filter<*>, args: MutableList<Any>): String {
        // Tag-level properties map to columns or expressions here. Any other name is treated as a
        // track property below.
        val column = when (filter.propertyName) {
            "name" -> "tags.name"
            "type" -> "tags.type"
            "source", "sourceType" -> "tags.tag_source"
            "comment", "comments" -> "tags.comments"
            "trackCount" -> TAG_TRACK_COUNT
            "pendingState" -> "(tags.status <> 'ACTIVE')"
            "linkedTags" -> "(tags.link_group_id IS NOT NULL)"
            else -> null
        }
        // Plain tags.* columns compare without case. trackCount and the two parenthesized boolean
        // expressions compare as they are. For example, pendingState equal to true becomes
        // "(tags.status <> 'ACTIVE') = ?" with true bound.
        if (column != null) return comparison(column, filter, args, text = column.startsWith("tags.") && filter.propertyName != "trackCount")
        // Any other property is a track property: the tag matches when one of its tracks does.
        val trackArgs = mutableListOf<Any>()
        // The track condition binds into its own list, which is appended to args once the
        // condition is built. The values therefore follow any placeholders already written.
        val condition = tagHasTrackMatching(trackFilterSql(filter, trackArgs))
        args.addAll(trackArgs)
        return condition
    }

    // The property is resolved in a fixed order: tag-id filters, then flags, then scalar columns,
    // then multi-value targets. A property none of them knows throws.
    private fun trackFilterSql(filter: Filter<*>, args: MutableList<Any>): String {
        val property = filter.propertyName
        when (filter) {
            is HasAnyTagFilter -> return anyTagSql(filter.tagIds, args)
            is HasAllTagsFilter -> return if (filter.tagIds.isEmpty()) "1 = 1" else filter.tagIds.joinToString(" AND ") { "(${anyTagSql(listOf(it), args)})" }
            else -> Unit
        }
        flagSql(property, filter)?.let { return it }
        // The addedOn flag makes LocalDate values bind as epoch milliseconds rather than ISO text.
        scalarColumn(property)?.let { column ->
            return comparison(column, filter, args, text = property in TEXT_PROPERTIES, addedOn = property == "addedOn" || property == "addedAt")
        }
        val target = multiValueTarget(property)
            ?: throw IllegalArgumentException("Unknown filter property: $property")
        // Negative filters hold when no value of the track matches the positive form.
        return when (filter) {
            is NotEquals<*> -> "NOT EXISTS (${target.select} AND ${comparison(target.column, EqualsFilter(property, filter.value), args, text = true)})"
            is NotInList<*> -> "NOT EXISTS (${target.select} AND ${comparison(target.column, InListFilter(property, filter.values.filterNotNull()), args, text = true)})"
            is IsNullFilter -> "NOT EXISTS (${target.select})"
            is IsNotNullFilter -> "EXISTS (${target.select})"
            else -> "EXISTS (${target.select} AND ${comparison(target.column, filter, args, text = true)})"
        }
    }

    /** Yes/no properties; an EqualsFilter with false (or NotEquals true) negates them. */
    private fun flagSql(property: String, filter: Filter<*>): String? {
        // Each flag is a fixed SQL expression with no binds, so it adds nothing to args.
        val condition = when (property) {
            "hasDuplicates" -> "EXISTS (SELECT 1 FROM merge_suggestions ms WHERE ms.status = 'PENDING' " +
                "AND (ms.track_id_a = tracks.track_id OR ms.track_id_b = tracks.track_id))"
            "hasLocalFile" -> "EXISTS (SELECT 1 FROM source_tracks st_l WHERE st_l.parent_track_id = tracks.track_id " +
                "AND st_l.source_type IN $FILE_SOURCE_TYPES)"
            "hasMissingDetails" -> "(tracks.bpm IS NULL OR tracks.key_note IS NULL OR tracks.key_note = '' " +
                "OR tracks.release_date IS NULL OR tracks.release_date = '' OR NOT EXISTS " +
                "(SELECT 1 FROM track_artists ta_m WHERE ta_m.track_id = tracks.track_id))"
            else -> return null
        }
        // Equals "false" gives false, and a value that is not "true" or "false" gives true.
        // NotEquals "true" gives false. IsNull gives false, and any other filter type gives true.
        val wanted = when (filter) {
            is EqualsFilter<*> -> filter.value.toString().toBooleanStrictOrNull() ?: true
            is NotEquals<*> -> !(filter.value.toString().toBooleanStrictOrNull() ?: true)
            is IsNullFilter -> false
            else -> true
        }
        return if (wanted) condition else "NOT $condition"
    }

    // An empty key list matches no track. HasAllTags with an empty list matches every track
    // instead.
    private fun anyTagSql(tagKeys: List<String>, args: MutableList<Any>): String {
        if (tagKeys.isEmpty()) return "1 = 0"
        val matches = tagKeys.joinToString(" OR ") { key ->
            // Keys are "SourceType:sourceId:tagIdAtSource"; the tag id itself may hold colons.
            val parts = key.split(":", limit = 3)
            require(parts.size == 3) { "Bad tag key: $key" }
            // These three values are appended in the same order as the three placeholders in the
            // string returned below.
            args += parts[0]
            args += parts[1].toLong()
            args += parts[2]
            "(stt_t.tag_source = ? AND stt_t.source_id = ? AND stt_t.tag_id_at_source = ?)"
        }
        return "EXISTS (SELECT 1 FROM source_tracks st_t INNER JOIN source_track_tags stt_t ON stt_t.source_track_id = st_t.id " +
            "WHERE st_t.parent_track_id = tracks.track_id AND stt_t.status IN $LIVE_STATUSES AND ($matches))"
    }

    /** A comparison of [column] for a single-valued filter. */
    private fun comparison(column: String, filter: Filter<*>, args: MutableList<Any>, text: Boolean, addedOn: Boolean = false): String {
        // A null value throws instead of binding. LocalDate binds as start-of-day epoch ms for
        // added-on times and as ISO text otherwise, and an enum binds by its name.
        fun bind(value: Any?): String {
            args += when (value) {
                null -> throw IllegalArgumentException("Null filter value for ${filter.propertyName}")
                is kotlinx.datetime.LocalDate -> if (addedOn) value.startOfDayEpochMs() else value.toString()
                is Enum<*> -> value.name
                else -> value
            }
            return "?"
        }
        // The NOCASE column is used for equality and IN tests. Ordering comparisons and null tests
        // use the bare column.
        val col = if (text) "$column COLLATE NOCASE" else column
        // A NotEquals test counts a NULL column as not equal. NotInList drops null values from the
        // list, and an empty list matches everything. An empty InList matches nothing. For text
        // properties, IsNull also matches the empty string. For added-on times, DateBefore
        // compares against the start of that day, and DateAfter against the start of the next day,
        // so the whole day is left out. Release dates compare their first ten characters as text.
        return when (filter) {
            is EqualsFilter<*> -> if (filter.caseSensitive) "$column = ${bind(filter.value)}" else "$col = ${bind(filter.value)}"
            is NotEquals<*> -> "($column IS NULL OR $col <> ${bind(filter.value)})"
            is ContainsFilter -> textMatch(column, filter.value, filter.caseSensitive, prefix = true, suffix = true, args)
            is StartsWithFilter -> textMatch(column, filter.value, filter.caseSensitive, prefix = false, suffix = true, args)
            is EndsWithFilter -> textMatch(column, filter.value, filter.caseSensitive, prefix = true, suffix = false, args)
            is WildcardFilter -> {
                // The filter's own * and ? stay wildcards; everything else is literal.
                args += if (filter.caseSensitive) filter.value.replace("[", "[[]")
                else escapeLike(filter.value).replace('*', '%').replace('?', '_')
                // With case-sensitive matching only "[" is escaped, so the filter's * and ? stay
                // GLOB wildcards. Otherwise "a*_b" becomes "a*\_b" after escaping and then
                // "a%\_b".
                if (filter.caseSensitive) "$column GLOB ?" else "$column LIKE ? ESCAPE '\\'"
            }
            is InListFilter<*> -> if (filter.values.isEmpty()) "1 = 0" else "$col IN (${filter.values.joinToString(", ") { bind(it) }})"
            is NotInList<*> -> if (filter.values.isEmpty()) "1 = 1" else "($column IS NULL OR $col NOT IN (${filter.values.filterNotNull().joinToString(", ") { bind(it) }}))"
            is GreaterThanFilter<*> -> "$column > ${bind(filter.value)}"
            is GreaterThanOrEqualsFilter<*> -> "$column >= ${bind(filter.value)}"
            is LessThan<*> -> "$column < ${bind(filter.value)}"
            is LessThanOrEquals<*> -> "$column <= ${bind(filter.value)}"
            is BetweenFilter<*> -> "$column ${if (filter.includeLower) ">=" else ">"} ${bind(filter.lowerBound)} AND " +
                "$column ${if (filter.includeUpper) "<=" else "<"} ${bind(filter.upperBound)}"
            is IsNullFilter -> if (text) "($column IS NULL OR $column = '')" else "$column IS NULL"
            is IsNotNullFilter -> if (text) "($column IS NOT NULL AND $column <> '')" else "$column IS NOT NULL"
            is DateEqualsFilter -> dateRange(column, filter.value, filter.value, true, true, addedOn, args)
            is DateBeforeFilter -> if (addedOn) "$column < ${bind(filter.value)}" else "substr($column, 1, 10) < ${bind(filter.value)}"
            is DateAfterFilter -> if (addedOn) "$column >= ${bindNextDay(filter.value, args)}" else "substr($column, 1, 10) > ${bind(filter.value)}"
            is DateBetweenFilter -> dateRange(column, filter.startDate, filter.endDate, filter.includeStart, filter.includeEnd, addedOn, args)
            else -> throw IllegalArgumentException("Unsupported filter ${filter::class.simpleName} on ${filter.propertyName}")
        }
    }

    /**
     * Dates of [column] between two days. Added-on times are epoch milliseconds; release dates
     * are ISO text that may carry only the year or month, compared by prefix.
     */
    private fun dateRange(
        column: String,
        start: kotlinx.datetime.LocalDate,
        end: kotlinx.datetime.LocalDate,
        includeStart: Boolean,
        includeEnd: Boolean,
        addedOn: Boolean,
        args: MutableList<Any>,
    ): String = if (addedOn) {
        // For start 2024-03-01 and end 2024-03-05, both included, this gives >= start of March 1
        // and < start of March 6. An excluded start instead begins at March 2.
        args += if (includeStart) start.startOfDayEpochMs() else start.nextDayStartEpochMs()
        args += if (includeEnd) end.nextDayStartEpochMs() else end.startOfDayEpochMs()
        "$column >= ? AND $column < ?"
    } else {
        // A release date holding only "2020" compares as less than "2020-03-01", because it is a
        // prefix of it.
        args += start.toString()
        args += end.toString()
        "substr($column, 1, 10) ${if (includeStart) ">=" else ">"} ? AND substr($column, 1, 10) ${if (includeEnd) "<=" else "<"} ?"
    }

    // This binds the start of the following day, so a >= test excludes all of the given day.
    private fun bindNextDay(date: kotlinx.datetime.LocalDate, args: MutableList<Any>): String {
        args += date.nextDayStartEpochMs()
        return "?"
    }

    /**
     * [value] contained in, starting or ending [column]. LIKE ignores ASCII case; the
     * case-sensitive form uses GLOB with the value's own glob characters bracketed.
     */
    private fun textMatch(
        column: String,
        value: String,
        caseSensitive: Boolean,
        prefix: Boolean,
        suffix: Boolean,
        args: MutableList<Any>,
    ): String = if (caseSensitive) {
        // "[" is replaced first. Otherwise the brackets added for * and ? would themselves be
        // escaped. "a*b" with contains becomes "*a[*]b*".
        val literal = value.replace("[", "[[]").replace("*", "[*]").replace("?", "[?]")
        args += (if (prefix) "*" else "") + literal + (if (suffix) "*" else "")
        "$column GLOB ?"
    } else {
        // "50%_off" with contains becomes "%50\%\_off%".
        args += (if (prefix) "%" else "") + escapeLike(value) + (if (suffix) "%" else "")
        "$column LIKE ? ESCAPE '\\'"
    }

    // The backslash is doubled first, so the escapes added for % and _ are not escaped again.
    private fun escapeLike(value: String): String =
        value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    // select is a full "SELECT 1 ... WHERE ..." query, so callers append " AND condition"
    // directly.
    private data class MultiValueTarget(val select: String, val column: String)

    /** Properties with several values per track: a correlated SELECT and its value column. */
    private fun multiValueTarget(property: String): MultiValueTarget? = when (property) {
        "artist", "artists" -> MultiValueTarget(
            "SELECT 1 FROM track_artists ta_f WHERE ta_f.track_id = tracks.track_id", "ta_f.artist_name",
        )
        "album", "albums" -> MultiValueTarget(
            "SELECT 1 FROM track_albums tal_f INNER JOIN albums al_f ON al_f.album_id = tal_f.album_id WHERE tal_f.track_id = tracks.track_id",
            "al_f.name",
        )
        "genre", "genres" -> MultiValueTarget(
            "SELECT 1 FROM track_genres tg_f WHERE tg_f.track_id = tracks.track_id", "tg_f.genre_name",
        )
        "source", "sources", "sourceType", "platform" -> MultiValueTarget(
            "SELECT 1 FROM source_tracks st_f WHERE st_f.parent_track_id = tracks.track_id", "st_f.source_type",
        )
        // The source instance a track has a record of (TrackQueryOperations.getAllTracksBySource).
        "sourceId" -> MultiValueTarget("SELECT 1 FROM source_tracks st_i WHERE st_i.parent_track_id = tracks.track_id", "st_i.source_id")
        "fileName" -> MultiValueTarget(
            "SELECT 1 FROM source_tracks st_n WHERE st_n.parent_track_id = tracks.track_id AND st_n.source_type IN $FILE_SOURCE_TYPES",
            "st_n.id_at_source",
        )
        "tag", "tags", "playlist", "playlists" -> MultiValueTarget(
            "SELECT 1 FROM source_tracks st_g INNER JOIN source_track_tags stt_g ON stt_g.source_track_id = st_g.id " +
                "INNER JOIN tags tg_t ON tg_t.tag_source = stt_g.tag_source AND tg_t.source_id = stt_g.source_id " +
                "AND tg_t.tag_id_at_source = stt_g.tag_id_at_source WHERE st_g.parent_track_id = tracks.track_id " +
                "AND stt_g.status IN $LIVE_STATUSES" + if (property.startsWith("playlist")) " AND tg_t.type = 'Playlist'" else "",
            "tg_t.name",
        )
        else -> null
    }

    /** The text column searched for [property], or null when it is not text. */
    private fun trackTextTarget(property: String): String? =
        if (property in TEXT_PROPERTIES || multiValueTarget(property) != null) property else null

    /** Single-valued track properties. */
    private fun scalarColumn(property: String): String? = when (property) {
        "title" -> "tracks.title"
        "bpm" -> "tracks.bpm"
        "key" -> "tracks.key_note"
        "label" -> "tracks.label"
        "comment", "comments" -> "tracks.comments"
        "rating", "starRating" -> "tracks.star_rating"
        "duration" -> "tracks.duration_seconds"
        "releaseDate" -> "tracks.release_date"
        "color" -> "tracks.color_id"
        "trackId" -> "tracks.track_id"
        "addedOn", "addedAt" -> "(SELECT MIN(st_a.created_at) FROM source_tracks st_a WHERE st_a.parent_track_id = tracks.track_id)"
        else -> null
    }

    // A blank condition adds no WHERE keyword at all.
    private fun whereSql(condition: String): String = if (condition.isBlank()) "" else " WHERE $condition"

    // The args are captured and bound only when Room executes the statement.
    private fun raw(sql: String, args: List<Any>): RoomRawQuery =
        RoomRawQuery(sql) { statement: SQLiteStatement -> statement.bindTypedArgs(args) }

    private companion object {
        const val STATS_COLUMNS = "COUNT(*) AS totalTrackCount, COALESCE(SUM(tracks.duration_seconds), 0) AS totalDuration"
        /**
         * These are the link statuses treated as live for tag membership and tag counts.
         */
        const val LIVE_STATUSES = "('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')"
        const val FILE_SOURCE_TYPES = "('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'ITunesFile', 'RekordboxFile')"
        /**
         * This counts distinct parent tracks, so several source records of one track count once.
         * The status list repeats LIVE_STATUSES literally.
         */
        const val TAG_TRACK_COUNT = "(SELECT COUNT(DISTINCT st_c.parent_track_id) FROM source_track_tags stt_c " +
            "INNER JOIN source_tracks st_c ON st_c.id = stt_c.source_track_id WHERE stt_c.tag_source = tags.tag_source " +
            "AND stt_c.source_id = tags.source_id AND stt_c.tag_id_at_source = tags.tag_id_at_source " +
            "AND stt_c.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE'))"
        /**
         * Properties in this set compare without case, and IsNull or IsNotNull also treat the
         * empty string as empty.
         */
        val TEXT_PROPERTIES = setOf("title", "key", "label", "comment", "comments", "releaseDate")
        val CORE_SEARCH_PROPERTIES = listOf("title", "artist", "album")
    }
}
