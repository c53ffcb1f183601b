/*
 * Holds the field names used in synced metadata; allFieldNames is the four format and catalog
 * names plus the two condition names.
 */
package com.velnoro.p3.platform.discogs.sync

object ConditionFieldNames {
    val conditionFieldNames: Set<String> = setOf(
        "media_condition",
        "sleeve_condition",
    )

    val allFieldNames: Set<String> = setOf(
        "format",
        "format_details",
        "catalog_number",
        "country",
    ) + conditionFieldNames
}
