package com.velnoro.platform.bandcampdownloads

// A download format offered for an item: its key, download URL and size in MB.
data class BandcampDownloadFormat(
    val key: String,
    val url: String,
    val sizeMb: Double?,
)
