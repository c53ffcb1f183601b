package com.velnoro.platform.itunes

/** Whether this iTunes track maps to a local file with a non-blank location. */
fun ITunesTrack.isLocalFileTrack(): Boolean =
    locationKind == ITunesLocationKind.File && !location.isNullOrBlank()
