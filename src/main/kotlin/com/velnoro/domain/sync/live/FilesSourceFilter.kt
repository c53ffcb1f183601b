package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.hasWatchPath

/**
 * Whether a file source is one a live change can be attributed to: [hasWatchPath] holds for it and
 * the live-sync support of its type declares the "files" flag.
 */
fun isFileSource(source: Source.File): Boolean =
    hasWatchPath(source) && LiveSyncSupportRegistry.forType(source.type).flagKey == "files"
