package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Chart data structure.
 */
@Serializable
data class AppleMusicChart(
    val chart: String,
    val name: String? = null,
    val href: String? = null,
    val songs: List<AppleMusicSong> = emptyList(),
    val albums: List<AppleMusicAlbum> = emptyList()
)
