package com.velnoro.domain.sound

/** How the library graph is arranged. */
enum class GraphArrangement {
    BY_LISTS,
}
