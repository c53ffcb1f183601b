/*
 * Turns an EntangledTrack into the column values for a new Rekordbox content row. The location
 * comes from the plan's folder path and file name, and the metadata comes from the track. Numeric
 * fields fall back to 0 when the track has no value.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.TrackSource
import java.math.BigDecimal

data class RekordboxCrossSourcePromotionPlan(
    val folderPath: String,
    val fileNameLong: String,
    val companionSources: List<TrackSource>,
    val isFileBacked: Boolean,
) {
    fun toContentInsert(track: EntangledTrack): RekordboxContentInsert {
        val info = track.trackInfo
        // A blank title falls back to the file name, so the row never gets an empty title.
        val title = info.title.ifBlank { fileNameLong }
        val artistName = info.artists.firstOrNull()?.name
        val albumName = track.albums.firstOrNull()?.info?.name
        val genreName = info.genres.firstOrNull()?.name
        // Only a URL cover is carried over as the image path; a file cover and a missing cover
        // both give null.
        val imagePath = when (val cover = track.getCover()) {
            is ImageItem.FileItem -> null
            is ImageItem.UrlItem -> cover.url
            null -> null
        }
        return RekordboxContentInsert(
            folderPath = folderPath,
            fileNameLong = fileNameLong,
            title = title,
            artistName = artistName,
            albumName = albumName,
            genreName = genreName,
            labelName = info.recordLabel,
            bpmHundredths = info.bpm?.let { BigDecimal(it.toString()).movePointRight(2).toInt() } ?: 0,
            durationSeconds = info.duration?.toInt() ?: 0,
            starRating = info.starRating ?: 0,
            comments = info.comments,
            colorId = info.color?.id,
            keyName = info.key,
            imagePath = imagePath,
        )
    }
}
