package com.velnoro.platform.bandcampdownloads

/**
 * Outcome of one release that yielded placeable files.
 */
class DownloadResult(
    /** Everything now on disk for the release — newly placed plus already present (resync). */
    val files: List<PlacedFile>,
    /** Paths of the files created by this download. */
    val created: List<String>,
)
