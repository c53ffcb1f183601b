package com.velnoro.platform.billing

/** Whether a supporter perk is available now or later. */
enum class SupporterPerkStatus {
    Current,
    Upcoming,
}
