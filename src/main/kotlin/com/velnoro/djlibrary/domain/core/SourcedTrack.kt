package com.velnoro.djlibrary.domain.core

/**
 * Represents a track entity before persistence: the track together with the data
 * needed to store its relationships.
 */
data class SourcedTrack(
    // Primary source of the track
    val rootSource: TrackSource,

    // Resolved track metadata from root source
    val trackInfo: TrackInfo,

    // Tags of this track at its root source
    val tagsAtSource: List<Tag>,

    // Playlist memberships for this track
    val playlistPositions: List<PlaylistPosition> = emptyList(),

    // Further sources to be linked to this track
    val metaSources: List<TrackSource> = emptyList(),

    // Album relationship
    val albumSource: AlbumSource? = null,
    val albumInfo: AlbumInfo? = null,

    // Track cover/artwork to be linked
    val trackCover: ImageItem? = null,

    // Visibility updates to apply for sources on import
    val importVisibilityUpdates: List<PendingSourceVisibilityUpdate> = emptyList(),

    /**
     * Sync identity to use for this track instead of the existing one, when not null.
     */
    val syncIdOverride: String? = null,

    /**
     * Source that this track is linked to, if any.
     */
    val linkTo: TrackSource? = null
)
