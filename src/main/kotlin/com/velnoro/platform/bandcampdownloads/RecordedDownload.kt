/*
 * Pairs a download manifest entry with its path string.
 */
package com.velnoro.platform.bandcampdownloads

data class RecordedDownload(
    val entry: BandcampDownloadManifest.Entry,
    val path: String,
)
