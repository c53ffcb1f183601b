package com.velnoro.p3.data.room.entities

/**
 * Kind of entity a visibility override row targets (`visibility_overrides.entity_kind`, stored by name).
 */
enum class VisibilityOverrideEntityKind {
    Track,
    List,
}
