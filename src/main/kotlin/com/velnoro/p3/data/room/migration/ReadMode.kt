package com.velnoro.p3.data.room.migration

/**
 * Which table layout reads go through: the cut-over ([Current]) or the pre-cutover ([Legacy]) one.
 */
enum class ReadMode {
    Current,
    Legacy,
}
