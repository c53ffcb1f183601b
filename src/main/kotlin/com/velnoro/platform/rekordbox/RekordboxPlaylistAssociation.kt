/*
 * Records a tag's position within a playlist plus its nullable date-added string.
 */
package com.velnoro.platform.rekordbox

data class RekordboxPlaylistAssociation(
    val tag: RekordboxTag,
    val position: Int,
    val dateAdded: String?,
)
