package com.velnoro.platform.bandcampdownloads

/**
 * One placed file: its path on disk, the same path relative to the download folder, and its
 * track number, if any.
 */
data class PlacedFile(val path: String, val relativePath: String, val trackNumber: Int?)
