package com.velnoro.p3.domain.sync.connect

/** The user's answer to a connect prompt of [SourceConnectionGuard]. */
enum class ConnectionChoice {
    Connect,
    Merge,
    ReplaceCurrent,
    Cancel,
}
