package com.velnoro.p3.domain.playback.cache

// ── I/O abstractions ────────────────────────────────────────────────────────

interface AudioDownloader {
    /** Downloads audio from [url] to [destPath]. Throws on any failure. */
    suspend fun download(url: String, destPath: String)
}
