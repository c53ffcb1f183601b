/*
 * Converts between the domain SavedFilter and its Room row. The UI payload is stored as JSON,
 * along with copies of its icon key and surface name.
 */
package com.velnoro.p3.data.filtering

import com.velnoro.app.domain.filtering.SavedFilter
import com.velnoro.app.domain.filtering.SavedUiFilterPayload
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object SavedFilterMapper {
private val json = Json {
    configureJson(this)
}

fun toEntity(filter: SavedFilter): SavedFilterEntity {
    val uiJson = filter.uiPayload?.let { json.encodeToString(SavedUiFilterPayload.serializer(), it) }
    return SavedFilterEntity(
        id = filter.filterId,
        name = filter.filterName,
        filter = filter.filterExpression,
        isDefault = filter.isDefault,
        uiJson = uiJson,
        iconKey = filter.uiPayload?.iconKey,
        surface = filter.uiPayload?.surface?.name
    )
}

fun toDomain(entity: SavedFilterEntity): SavedFilter {
    // An unreadable payload is treated as absent
    val payload = entity.uiJson?.let {
        runCatching { json.decodeFromString(SavedUiFilterPayload.serializer(), it) }.getOrNull()
    }
    // Reading uses only ui_json; the icon_key and surface columns are ignored here.
    return SavedFilter(
        filterId = entity.id,
        filterName = entity.name,
        filterExpression = entity.filter,
        isDefault = entity.isDefault,
        uiPayload = payload
    )
}

private fun configureJson(builder: JsonBuilder) {
    // Unknown keys are skipped, so stored JSON with extra fields still decodes.
    builder.ignoreUnknownKeys = true
    // Null properties are left out when encoding and read back as null when absent.
    builder.explicitNulls = false
}
}
