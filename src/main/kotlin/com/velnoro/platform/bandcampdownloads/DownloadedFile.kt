package com.velnoro.platform.bandcampdownloads

/**
 * A file that ended up on disk from an extracted download.
 *
 * @property path Location of the saved file.
 * @property trackNumber Album position parsed from the extracted file name ("01 Track.mp3"
 * carries 1), or null when the name had none.
 */
data class DownloadedFile(
    val path: String,
    val trackNumber: Int?,
)
