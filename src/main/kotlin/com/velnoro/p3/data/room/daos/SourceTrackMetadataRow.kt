/*
 * Maps one query row: a source track id with a nullable metadata key and value.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class SourceTrackMetadataRow(
	@ColumnInfo(name = "idAtSource")
	val idAtSource: String,
	@ColumnInfo(name = "metaKey")
	val metaKey: String?,
	@ColumnInfo(name = "metaValue")
	val metaValue: String?,
)
