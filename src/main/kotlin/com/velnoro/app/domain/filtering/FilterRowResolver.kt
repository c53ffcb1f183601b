package com.velnoro.app.domain.filtering

/*
 * Resolves a [FilterRowPayload] from either persisted shape to the canonical fields:
 *
 * - `fieldKey` ⇄ `columnKey` (column names are mapped to their field keys)
 * - `values` ⇄ `rawValue` (single-value)
 * - `selectedIds` ⇄ `selectedTagIds`
 */

/** Column key the row should evaluate against, regardless of persisted shape. */
fun resolveFieldKey(payload: FilterRowPayload): String? = payload.fieldKey ?: when (payload.columnKey) {
    "playlists" -> "playlist"
    "genres" -> "genre"
    "addedAt" -> "addedOn"
    "sourceType" -> "source"
    "comments" -> "comment"
    "tags" -> "tag"
    "starRating" -> "rating"
    else -> payload.columnKey
}

/** Values to compare, regardless of persisted shape. */
fun resolveValues(payload: FilterRowPayload): List<String> =
    payload.values.ifEmpty { listOfNotNull(payload.rawValue) }

/** Selected ID list, regardless of persisted shape. */
fun resolveSelectedIds(payload: FilterRowPayload): List<String> =
    payload.selectedIds.ifEmpty { payload.selectedTagIds }
