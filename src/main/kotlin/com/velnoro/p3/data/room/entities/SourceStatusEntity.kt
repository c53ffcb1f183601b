package com.velnoro.p3.data.room.entities

/**
 * Room mirror of the domain `SourceStatus`, stored by name in `source_instances.status`.
 */
enum class SourceStatusEntity {
    Active,
    Disabled,
    Unauthorised,
}
