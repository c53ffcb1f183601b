@file:JvmName("TagPredicates")

package com.velnoro.p3.domain.library

import com.velnoro.djlibrary.domain.core.FavoritePlaylistNames
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules

/*
 * Centralized tag predicates. Code that needs tag classification uses these
 * rather than checking fields directly.
 */

/**
 * True if this tag is visible to the user for selection: its visibility is User
 * and its platform list kind is a user-choosable list.
 */
fun isUserVisible(tag: Tag): Boolean {
    // Visibility is checked first, so a tag that is not User is rejected whatever its list kind.
    if (tag.visibility != ListVisibility.User) return false
    return isCustomListKind(tag.platformListKind)
}

/** True if this is an Apple Music tag whose name is a favorites playlist name. */
fun isAppleMusicNamed(tag: Tag): Boolean =
    tag.source.source.type == SourceType.AppleMusic && FavoritePlaylistNames.isFavoritesName(tag.name)

/** True if this tag should have editable ordering. */
fun hasEditableOrder(tag: Tag): Boolean =
    tag.capabilities.hasOrder && !isAppleMusicNamed(tag)

/**
 * Helper: check if a platform list kind is a "custom user list" type.
 * Returns true for kinds that represent user-choosable lists, collections,
 * playlists, favorites, etc.; false for all other kinds.
 */
fun isCustomListKind(kind: PlatformListKind): Boolean {
    // Any kind not listed, including kinds added later, falls to else and gives false. A new
    // user-choosable kind must be added to the true group to count as user-visible.
    return when (kind) {
        // User-choosable lists
        PlatformListKinds.tanglePlaylist,
        PlatformListKinds.rekordboxPlaylist,
        PlatformListKinds.soundcloudPlaylist,
        PlatformListKinds.youtubePlaylist,
        PlatformListKinds.youtubeLibrary,
        PlatformListKinds.discogsList,
        PlatformListKinds.spotifyPlaylist,
        PlatformListKinds.tidalPlaylist,
        PlatformListKinds.tangleTag,
        PlatformListKinds.rekordboxMyTag,
        PlatformListKinds.bandcampCollection,
        PlatformListKinds.discogsCollection, PlatformListKinds.bandcampWishlist, PlatformListKinds.bandcampPlaylist,
        PlatformListKinds.discogsWantlist,
        PlatformListKinds.soundcloudLikes,
        PlatformListKinds.youtubeLikedMusic,
        PlatformListKinds.spotifyLikedSongs,
        PlatformListKinds.spotifyCsvPlaylist, PlatformListKinds.spotifyCsvFavoriteSongs,
        PlatformListKinds.tidalFavorites,
        PlatformListKinds.appleMusicPlaylist, PlatformListKinds.appleMusicLibrary,
        PlatformListKinds.itunesPlaylist,
        PlatformListKinds.opensubsonicCollection,
        PlatformListKinds.opensubsonicFavorites,
        PlatformListKinds.opensubsonicPlaylist,
        PlatformListKinds.discogsFolder,
            -> true
        // System markers
        PlatformListKinds.rekordboxCollection, PlatformListKinds.itunesLibrary,
        PlatformListKinds.fileImportAnchor,
        PlatformListKinds.discogsRating,
        PlatformListKinds.discogsListComment,
            -> false
        // Transient markers
        PlatformListKinds.localSaveMarker -> false
        else -> false
    }
}

/**
 * True if this tag is syncable from its source service: its list capabilities write to the platform.
 */
fun isSourceSyncable(tag: Tag): Boolean =
    tag.capabilities.canWriteToPlatform

/**
 * True if this tag is user-visible and passes the syncable filter.
 * @param includeGenerated If true, syncable tags are included alongside the others.
 */
fun isVisibleFiltered(tag: Tag, includeGenerated: Boolean): Boolean {
    // User visibility is checked first. The syncable check applies only when includeGenerated is
    // false, so with true every user-visible tag passes.
    if (!isUserVisible(tag)) return false
    // If includeGenerated is false, exclude syncable lists
    if (!includeGenerated && isSourceSyncable(tag)) return false
    // Passing means the tag is user-visible and, when includeGenerated is false, not writable to
    // its remote source.
    return true
}
