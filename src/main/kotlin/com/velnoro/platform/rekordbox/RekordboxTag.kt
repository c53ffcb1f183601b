/*
 * Converts a serializable Rekordbox tag record into the domain Tag, tying it to a Rekordbox source
 * and choosing a platform list kind from the parsed type string.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType

import kotlinx.serialization.Serializable

@Serializable
data class RekordboxTag(
    val name: String,
    val id: String,
    val type: String,
    val parentFolderId: String? = null
) {
    /**
     * The record's id becomes the id at source inside an active TagSource for the given Rekordbox
     * source.
     */
    fun mapToTag(rekordboxSource: Source.Rekordbox): Tag {
        val parsedTagType = TagType.fromString(type)
        // comments are always null here; only parentFolderId is carried over.
        return Tag(
            source = TagSource.Active(rekordboxSource, id),
            name = name,
            type = parsedTagType,
            comments = null,
            parentFolderIdAtSource = parentFolderId,
            platformListKind = when (parsedTagType) {
                // Only the playlist and tag types map to Rekordbox list kinds; any other parsed
                // type is unclassified.
                TagType.Playlist -> PlatformListKinds.rekordboxPlaylist
                TagType.Tag -> PlatformListKinds.rekordboxMyTag
                else -> PlatformListKinds.internalUnclassified
            }
        )
    }
}
