package com.velnoro.p3.platform.filesync

/**
 * Tags and file facts of one audio file, as read for a folder import. Only [filePath] and
 * [extension] are always known.
 */
class FileTrackMetadata(
    val filePath: String,
    val title: String?,
    val artist: String?,
    val album: String?,
    val genre: String?,
    val duration: Int?,
    val date: String?,
    val trackNumber: Int?,
    val bpm: Float?,
    val key: String?,
    val extension: String,
    val lastModified: Long?,
    val artwork: ByteArray?,
)
