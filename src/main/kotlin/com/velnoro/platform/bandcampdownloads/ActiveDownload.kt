package com.velnoro.platform.bandcampdownloads

// A download in progress, with its percent when known.
data class ActiveDownload(
    val jobId: String,
    val title: String,
    val percent: Int?,
)
