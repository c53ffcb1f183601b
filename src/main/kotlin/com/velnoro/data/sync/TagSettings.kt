package com.velnoro.data.sync

/** Classification and capability fields of an upstream tag list. */
data class TagSettings(
    val platformListKind: String,
    val visibility: String,
    val canGetTracks: Boolean,
    val canAddTracks: Boolean,
    val canRemoveTracks: Boolean,
    val hasOrder: Boolean,
    val canReorder: Boolean,
    val allowsDuplicateTracks: Boolean,
    val canRenameAtSource: Boolean,
    val canDeleteAtSource: Boolean,
    val canPlaceInFolder: Boolean,
) {
    // String form is reported under the classification-fields name.
    override fun toString(): String =
        "TagListClassificationFields(platformListKind=$platformListKind, visibility=$visibility, " +
            "canGetTracks=$canGetTracks, canAddTracks=$canAddTracks, canRemoveTracks=$canRemoveTracks, " +
            "hasOrder=$hasOrder, canReorder=$canReorder, allowsDuplicateTracks=$allowsDuplicateTracks, " +
            "canRenameAtSource=$canRenameAtSource, canDeleteAtSource=$canDeleteAtSource, " +
            "canPlaceInFolder=$canPlaceInFolder)"
}
