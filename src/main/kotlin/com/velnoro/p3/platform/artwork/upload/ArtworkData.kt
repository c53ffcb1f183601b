package com.velnoro.p3.platform.artwork.upload

/** One cover to back up: its content hash (hex), its MIME type and its bytes. */
class ArtworkData(
    val sha256: String,
    val mimeType: String,
    val bytes: ByteArray,
)
