package com.velnoro.p3.data.local.model

/**
 * Kind of entity an [EntityMetadata] row describes; [id] is the text of `entity_metadata.entity_type`.
 */
enum class MetadataEntityType(val id: String) {
    Track("Track"),
    Tag("Tag"),
    Album("Album"),
    ;

    companion object {
        fun all(): List<MetadataEntityType> = entries
    }
}
