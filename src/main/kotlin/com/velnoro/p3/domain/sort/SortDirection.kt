package com.velnoro.p3.domain.sort

/** Direction of a column sort; NONE leaves the natural order. */
enum class SortDirection {
    NONE,
    ASC,
    DESC,
}
