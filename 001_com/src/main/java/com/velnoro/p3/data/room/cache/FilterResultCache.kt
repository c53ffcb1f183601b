package com.velnoro.p3.data.room.cache

import com.velnoro.djlibrary.domain.core.DataTopic
import com.velnoro.app.domain.filtering.NotInList
import com.velnoro.app.domain.filtering.StartsWithFilter
import com.velnoro.app.domain.filtering.WildcardFilter
import com.velnoro.app.domain.filtering.BetweenFilter
import com.velnoro.app.domain.filtering.ContainsFilter
import com.velnoro.app.domain.filtering.DateAfterFilter
import com.velnoro.app.domain.filtering.DateBeforeFilter
import com.velnoro.app.domain.filtering.DateBetweenFilter
import com.velnoro.app.domain.filtering.DateEqualsFilter
import com.velnoro.app.domain.filtering.EndsWithFilter
import com.velnoro.app.domain.filtering.EqualsFilter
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
import com.velnoro.app.domain.filtering.NotEquals
import com.velnoro.app.domain.filtering.NotFilter

private const val TAG = "FilterResultCache"

// Every data topic except ListOrder.
private val CACHED_TOPICS: Set<DataTopic> =
    DataTopic.entries.toSet() - DataTopic.ListOrder

/**
 * Builds a text key covering each node's kind, property and operands, so filters with the same key
 * hit the same cache entry. Groups and negations recurse; group children keep their order, so
 * reordered children give different keys.
 */
fun FilterNode?.cacheKey(): String = when (this) {
        null -> "null"
        is EqualsFilter -> "eq(${propertyName},${values.cacheComponent()},$caseSensitive)"
        is NotEquals -> "neq(${propertyName},${values.cacheComponent()})"
        is ContainsFilter -> "contains(${propertyName},${values.cacheComponent()},$caseSensitive)"
        is StartsWithFilter -> "starts(${propertyName},${values.cacheComponent()},$caseSensitive)"
        is EndsWithFilter -> "ends(${propertyName},${values.cacheComponent()},$caseSensitive)"
        is WildcardFilter -> "wildcard(${propertyName},${values.cacheComponent()},$caseSensitive)"
        is GreaterThanFilter -> "gt(${propertyName},${values.cacheComponent()})"
        is GreaterThanOrEqualsFilter -> "gte(${propertyName},${values.cacheComponent()})"
        is LessThan -> "lt(${propertyName},${values.cacheComponent()})"
        is LessThanOrEquals -> "lte(${propertyName},${values.cacheComponent()})"
        is BetweenFilter -> "between(${propertyName},${values.cacheComponent()},${caseSensitive.cacheComponent()},$includeLower,$includeUpper)"
        is InListFilter -> "in(${propertyName},${values.cacheComponent()})"
        is NotInList -> "notIn(${propertyName},${values.cacheComponent()})"
        is HasAnyTagFilter -> "hasAny(${propertyName},${values.cacheComponent()})"
        is HasAllTagsFilter -> "hasAll(${propertyName},${values.cacheComponent()})"
        is DateEqualsFilter -> "dateEq(${propertyName},${values.cacheComponent()})"
        is DateBeforeFilter -> "dateBefore(${propertyName},${values.cacheComponent()})"
        is DateAfterFilter -> "dateAfter(${propertyName},${values.cacheComponent()})"
        is DateBetweenFilter -> "dateBetween(${propertyName},${values.cacheComponent()},${caseSensitive.cacheComponent()},$includeLower,$includeUpper)"
        is IsNullFilter -> "isNull(${propertyName})"
        is IsNotNullFilter -> "isNotNull(${propertyName})"
        is FilterGroup -> "group(${operator.cacheComponent()},${nodes.joinToString(prefix = "[", postfix = "]") { it.cacheKey() }})"
        is NotFilter -> "not(${filter.cacheKey()})"
    }

/**
 * Strings are quoted, with backslashes and quotes escaped, so a value holding a comma or bracket
 * cannot run into the next component. For example, a"b becomes "a\"b". A real null stays unquoted
 * null, unlike the string "null", which becomes "null" with quotes. Enums use their name, and
 * lists keep their order, so [a,b] and [b,a] differ.
 */
private fun Any?.cacheComponent(): String = when (this) {
    null -> "null"
    is String -> "\"" + replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    is Enum<*> -> name
    is Iterable<*> -> joinToString(prefix = "[", postfix = "]") { it.cacheComponent() }
    else -> toString()
}
