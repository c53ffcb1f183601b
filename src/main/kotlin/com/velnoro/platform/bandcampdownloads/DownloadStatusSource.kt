package com.velnoro.platform.bandcampdownloads

import kotlinx.coroutines.flow.StateFlow

/**
 * Platform view of the active Bandcamp download.
 */
interface DownloadStatusSource {
    /**
     * A StateFlow always holds a value, so new collectors see the current download.
     */
    val state: StateFlow<ActiveDownload?>
}
