/*
 * One row of observeTrackPresentation: a track's title with its cover image fields, which are null
 * when the track has no cover image.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class FlowFieldTrackPresentationRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    val title: String,
    @ColumnInfo(name = "image_type") val imageType: String?,
    @ColumnInfo(name = "image_path") val imagePath: String?,
    @ColumnInfo(name = "image_url") val imageUrl: String?,
    @ColumnInfo(name = "image_mirror_url") val imageMirrorUrl: String? = null,
)
