package com.velnoro.platform.rekordbox

/**
 * Column values for a new Rekordbox content row.
 */
data class RekordboxContentInsert(
    val folderPath: String,
    val fileNameLong: String,
    val title: String,
    val artistName: String?,
    val albumName: String?,
    val genreName: String?,
    val labelName: String?,
    val bpmHundredths: Int,
    val durationSeconds: Int,
    val starRating: Int,
    val comments: String?,
    val colorId: Int?,
    val keyName: String? = null,
    val imagePath: String? = null,
    val fileSize: Long? = null,
    val bitRate: Int? = null,
    val bitDepth: Int? = null,
    val sampleRate: Int? = null,
    val fileType: Int? = null,
)
