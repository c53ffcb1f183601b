package com.velnoro.platform.billing

/** One supporter perk with its status. */
data class SupporterPerk(
    val id: String,
    val status: SupporterPerkStatus,
    val title: String,
    val body: String?,
)
