package com.velnoro.app.domain.filtering

/** Unit of a relative date ("within the last N units"); stored by name. */
enum class RelativeDateUnit {
    Day,
    Month,
    Year,
}
