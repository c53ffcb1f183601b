/*
 * Stateless helpers over sources, tags and tracks: key formatting, a fixed set of source types,
 * narrowing an entangled track to one grouped instance, tag display names, playlist occurrence
 * keys, and mapping a source and tag type to a platform list kind.
 */
package com.velnoro.djlibrary.domain.core

object SourceHelpers {
    /**
     * For example, formatKey("a", 7, "b") gives "a:7:b".
     */
    fun formatKey(prefix: String, id: Long, suffix: String): String = "$prefix:$id:$suffix"

    val sourceTypes = setOf(
        SourceType.LocalFolder,
        SourceType.ExternalHarddrive,
        SourceType.USB,
        SourceType.CD,
        SourceType.Soundcloud
    )

    fun isNotFile(source: Source): Boolean = source !is Source.File

    // Narrows the track to the tags, albums and source tracks that belong to the given group.
    fun filterGroup(track: EntangledTrack, group: TrackInstance): EntangledTrack {
        // These four sets, all drawn from the group's tracks, drive every filter below;
        // sourceTrackIds leaves out tracks whose sourceTrackId is null.
        val sourcesOfGroup = group.allTracks.map { it.source }.toSet()
        val idsAtSource = group.allTracks.map { it.idAtSource }.toSet()
        val sourceIdPairs = group.allTracks.map { it.source to it.idAtSource }.toSet()
        val sourceTrackIds = group.allTracks.mapNotNull { it.sourceTrackId }.toSet()

        // A tag is kept only if its source is in the group and at least one id recorded under its
        // associationKey is empty or matches a group idAtSource; a tag with no recorded ids is
        // dropped, because any() on an empty list is false.
        val tags = track.tags.filter { tag ->
            tag.source.source in sourcesOfGroup &&
                track.tagTrackIdAtSource[tag.associationKey].orEmpty().any { id ->
                    id in idsAtSource || id.isEmpty()
                }
        }
        // A set albumId selects by id, and an empty result does not fall back; with no albumId,
        // albums whose sources share an albumIdAtSource with the group are kept, and no such ids
        // gives an empty list.
        val albums = group.albumId?.let { selectedAlbumId ->
            track.albums.filter { it.info.id == selectedAlbumId }
        } ?: group.allTracks
            .mapNotNull { it.albumIdAtSource }
            .toSet()
            .takeIf { it.isNotEmpty() }
            ?.let { albumIds -> track.albums.filter { album -> album.sources.any { it.idAtSource in albumIds } } }
            ?: emptyList()
        // A child is kept if it matches either by sourceTrackId or by its exact source and
        // idAtSource pair.
        val children = track.instances.filter { instance ->
            instance.id in sourceTrackIds || (instance.source to instance.idAtSource) in sourceIdPairs
        }

        // Sources are replaced outright by the group's tracks; all other track fields are copied
        // unchanged.
        return track.copy(
            sources = group.allTracks,
            tags = tags,
            albums = albums,
            children = children.map { it.toTrackSource() }
        )
    }

    /**
     * A pending rename shows the previous name, so the result can be null.
     */
    fun displayName(tag: Tag): String? = when (val source = tag.source) {
        is TagSource.PendingRename -> source.previousName
        else -> tag.name
    }

    /**
     * Position is part of the key, so the same track appearing twice in one playlist yields two
     * distinct keys.
     */
    fun toRecord(
        row: PlaylistRow,
        tag: Tag
    ): PlaylistOccurrenceKey = PlaylistOccurrenceKey(
        playlistTagSource = tag.source.source,
        playlistTagId = tag.id,
        trackId = row.entangledTrack.trackId,
        position = row.occurrence.position
    )

    /**
     * Some sources ignore the tag type; others branch on it, and any unmatched pair gives
     * internalUnclassified. For example, AppleMusic with Playlist gives appleMusicPlaylist, while
     * Rekordbox with Incognito gives internalUnclassified.
     */
    fun sourceLabel(source: Source, type: TagType): PlatformListKind = when (source) {
        is Source.Tangle -> when(type) {
            TagType.Playlist -> PlatformListKinds.tanglePlaylist
            TagType.Tag -> PlatformListKinds.tangleTag
            else -> PlatformListKinds.internalUnclassified
        }
        is Source.Rekordbox -> when(type) {
            TagType.Playlist -> PlatformListKinds.rekordboxPlaylist
            TagType.Tag -> PlatformListKinds.rekordboxMyTag
            TagType.Collection -> PlatformListKinds.rekordboxCollection
            else -> PlatformListKinds.internalUnclassified
        }
        is Source.Soundcloud -> PlatformListKinds.soundcloudPlaylist
        is Source.YouTube -> PlatformListKinds.youtubePlaylist
        is Source.Discogs -> when (type) {
            TagType.Collection -> PlatformListKinds.discogsCollection
            TagType.Playlist -> PlatformListKinds.discogsList
            else -> PlatformListKinds.internalUnclassified
        }
        is Source.Bandcamp -> PlatformListKinds.bandcampCollection
        is Source.Spotify -> PlatformListKinds.spotifyPlaylist
        is Source.Tidal -> PlatformListKinds.tidalPlaylist
        is Source.AppleMusic -> when (type) {
            TagType.Collection, TagType.Tag -> PlatformListKinds.appleMusicLibrary
            else -> PlatformListKinds.appleMusicPlaylist
        }
        is Source.ITunes -> when (type) {
            TagType.Playlist -> PlatformListKinds.itunesPlaylist
            TagType.Collection, TagType.Tag -> PlatformListKinds.itunesLibrary
            else -> PlatformListKinds.internalUnclassified
        }
        is Source.File -> when (type) {
            is TagType.Incognito -> PlatformListKinds.fileImportAnchor
            else -> PlatformListKinds.internalUnclassified
        }
        else -> PlatformListKinds.internalUnclassified
    }
}
