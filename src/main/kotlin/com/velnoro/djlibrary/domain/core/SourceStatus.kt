package com.velnoro.djlibrary.domain.core

/** State of a source instance; mirrored by `SourceStatusEntity`. */
enum class SourceStatus {
    Active,
    Unauthorised,
    Disabled,
}
