package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/**
 * Raw cover-art candidate columns for one track: the track's own cover image
 * and its album's image, each with type, path, URL and mirror URL.
 */
data class FlowFieldCoverCandidateRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "merge_primary") val mergePrimary: Int,
    @ColumnInfo(name = "cover_image_type") val coverImageType: String?,
    @ColumnInfo(name = "cover_image_path") val coverImagePath: String?,
    @ColumnInfo(name = "cover_image_url") val coverImageUrl: String?,
    @ColumnInfo(name = "cover_image_mirror_url") val coverImageMirrorUrl: String?,
    @ColumnInfo(name = "album_id") val albumId: Long?,
    @ColumnInfo(name = "album_image_type") val albumImageType: String?,
    @ColumnInfo(name = "album_image_path") val albumImagePath: String?,
    @ColumnInfo(name = "album_image_url") val albumImageUrl: String?,
    @ColumnInfo(name = "album_image_mirror_url") val albumImageMirrorUrl: String?
) {
    /**
     * Values for the merge_primary column, which Room reads as a plain Int, so nothing here
     * enforces them. A row holding 1 belongs to the merge primary itself and 2 to a companion of
     * it.
     */
    companion object {
        /** This member is the merge primary. */
        const val MERGE_PRIMARY_ROOT = 1

        /** This member is a companion of a merge primary. */
        const val MERGE_PRIMARY_COMPANION = 2
    }
}
