package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * 公開ビュー用の "Set 情報" 1 件分。
 */
@Serializable
data class SnapshotSet(
    val id: String,
    val billing: String,
    // 会場 ID
    val venueId: String,
    val dayId: String,
    val eventName: String? = null,
    val start: String? = null,
    val end: String? = null,
    val trackCount: Int,
    val participants: List<String> = emptyList(),
)
