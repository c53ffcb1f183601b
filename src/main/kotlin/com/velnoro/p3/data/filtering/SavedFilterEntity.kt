/*
 * Room row for one saved filter, keyed by string id. The expression is stored as text, and the UI
 * metadata columns are nullable so a row can exist without them.
 */
package com.velnoro.p3.data.filtering

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "saved_filters")
data class SavedFilterEntity(
    @PrimaryKey
    @ColumnInfo(name = "id") val id: String,

    @ColumnInfo(name = "name") val name: String,

    @ColumnInfo(name = "filter") val filter: String,

    @ColumnInfo(name = "is_default") val isDefault: Boolean = false,

    // UI metadata columns:
    @ColumnInfo(name = "ui_json") val uiJson: String? = null,         // serialized SavedUiFilterPayload
    @ColumnInfo(name = "icon_key") val iconKey: String? = null,       // denormalized copy of the payload's icon key
    @ColumnInfo(name = "surface") val surface: String? = null,        // FilterSurface name
)
