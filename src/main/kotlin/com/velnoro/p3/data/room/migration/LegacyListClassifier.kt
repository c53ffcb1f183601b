/*
 * Works out a list classification for a legacy list row from its source type, its context id and
 * its tag type. The outer when covers each source type explicitly and has no else, so a new source
 * type cannot compile until it gets a branch here. Inside a branch, conditions are tried top to
 * bottom and the first match wins, and most branches check exact or prefix context ids before tag
 * types. A row that no condition in its branch matches gets ListClassification.DEFAULT.
 */
package com.velnoro.p3.data.room.migration

import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.p3.domain.platformlist.ListClassification
import com.velnoro.p3.domain.platformlist.ListClassificationResolver
import com.velnoro.p3.domain.platformlist.PlatformListCatalog

/**
 * Classifies a legacy list row by its source type, context id and tag type.
 * Rows that match no known list kind get the default classification.
 */
internal fun classifyLegacyList(
    sourceType: SourceType,
    contextId: String,
    tagType: TagType,
): ListClassification = when (sourceType) {
    // Bandcamp looks only at the context id, so any tag type works. The match is exact and
    // case-sensitive: "Collection" matches, while "collection" falls to DEFAULT.
    SourceType.Bandcamp -> when (contextId) {
        "Collection" -> ListClassificationResolver.classify(
            SourceType.Bandcamp,
            PlatformListKinds.bandcampCollection,
        )
        "Wishlist" -> ListClassificationResolver.classify(
            SourceType.Bandcamp,
            PlatformListKinds.bandcampWishlist,
        )
        else -> ListClassification.DEFAULT
    }

    // Tangle ignores the context id entirely and chooses by tag type alone.
    SourceType.Tangle -> when {
        tagType == TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.Tangle,
            PlatformListKinds.tanglePlaylist,
        )
        tagType == TagType.Tag -> ListClassificationResolver.classify(
            SourceType.Tangle,
            PlatformListKinds.tangleTag,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.Tidal -> when {
        // The favorites context id is checked before the tag type, so a row with a Playlist tag
        // and context "tidal-favorites" is classified as favorites.
        contextId == "tidal-favorites" -> ListClassificationResolver.classify(
            SourceType.Tidal,
            PlatformListKinds.tidalFavorites,
        )
        tagType == TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.Tidal,
            PlatformListKinds.tidalPlaylist,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.Spotify -> when {
        // As with Tidal, the library context id wins over a Playlist tag type.
        contextId == "spotify-library" -> ListClassificationResolver.classify(
            SourceType.Spotify,
            PlatformListKinds.spotifyLikedSongs,
        )
        tagType == TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.Spotify,
            PlatformListKinds.spotifyPlaylist,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.Rekordbox -> when {
        // The same "Collection" string as for Bandcamp, but under Rekordbox it maps to the
        // Rekordbox collection kind.
        contextId == "Collection" -> ListClassificationResolver.classify(
            SourceType.Rekordbox,
            PlatformListKinds.rekordboxCollection,
        )
        tagType is TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.Rekordbox,
            PlatformListKinds.rekordboxPlaylist,
        )
        tagType is TagType.Tag -> ListClassificationResolver.classify(
            SourceType.Rekordbox,
            PlatformListKinds.rekordboxMyTag,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.AppleMusic -> when {
        // Only this branch swaps the resolver's capabilities for the catalog defaults through
        // copy. The Tag and Collection branches below resolve the same library kind but keep
        // whatever capabilities the resolver returns.
        contextId == "apple-music-library" -> ListClassificationResolver.classify(
            SourceType.AppleMusic,
            PlatformListKinds.appleMusicLibrary,
        ).copy(capabilities = PlatformListCatalog.getDefaultCapabilities())
        tagType is TagType.Tag -> ListClassificationResolver.classify(
            SourceType.AppleMusic,
            PlatformListKinds.appleMusicLibrary,
        )
        tagType is TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.AppleMusic,
            PlatformListKinds.appleMusicPlaylist,
        )
        tagType is TagType.Collection -> ListClassificationResolver.classify(
            SourceType.AppleMusic,
            PlatformListKinds.appleMusicLibrary,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.ITunes -> when {
        contextId == "itunes-library" -> ListClassificationResolver.classify(
            SourceType.ITunes,
            PlatformListKinds.itunesLibrary,
        )
        tagType is TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.ITunes,
            PlatformListKinds.itunesPlaylist,
        )
        // Tag and Collection rows both fold into the library kind, the same kind as the
        // "itunes-library" context id.
        tagType is TagType.Tag || tagType is TagType.Collection -> ListClassificationResolver.classify(
            SourceType.ITunes,
            PlatformListKinds.itunesLibrary,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.ITunesFile -> when {
        // Either condition is enough: any Incognito row, or any context such as "file-import:abc"
        // whatever its tag type.
        tagType is TagType.Incognito || contextId.startsWith("file-import:") ->
            ListClassificationResolver.classify(
                SourceType.ITunesFile,
                PlatformListKinds.fileImportAnchor,
            )
        else -> ListClassification.DEFAULT
    }

    SourceType.Soundcloud -> when {
        contextId == "soundcloud-library" -> ListClassificationResolver.classify(
            SourceType.Soundcloud,
            PlatformListKinds.soundcloudLikes,
        )
        tagType is TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.Soundcloud,
            PlatformListKinds.soundcloudPlaylist,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.YouTube -> when {
        // The context id must be exactly "LL"; any other id with a Playlist tag becomes a YouTube
        // playlist.
        contextId == "LL" -> ListClassificationResolver.classify(
            SourceType.YouTube,
            PlatformListKinds.youtubeLikedMusic,
        )
        tagType is TagType.Playlist -> ListClassificationResolver.classify(
            SourceType.YouTube,
            PlatformListKinds.youtubePlaylist,
        )
        else -> ListClassification.DEFAULT
    }

    SourceType.Discogs -> when {
        contextId == "discogs-collection" -> ListClassificationResolver.classify(
            SourceType.Discogs,
            PlatformListKinds.discogsCollection,
        )
        contextId == "discogs-wantlist" -> ListClassificationResolver.classify(
            SourceType.Discogs,
            PlatformListKinds.discogsWantlist,
        )
        // "discogs-collection-folder-7" is not equal to "discogs-collection", so it passes the
        // exact check above and is matched here by prefix.
        contextId.startsWith("discogs-collection-folder-") -> ListClassificationResolver.classify(
            SourceType.Discogs,
            PlatformListKinds.discogsFolder,
        )
        contextId.startsWith("discogs-list-") -> ListClassificationResolver.classify(
            SourceType.Discogs,
            PlatformListKinds.discogsList,
        )
        // The is check smart-casts tagType, which gives access to key. Custom tags with any other
        // key fall through to DEFAULT.
        tagType is TagType.Custom && tagType.key == "discogs_rating" -> ListClassificationResolver.classify(
            SourceType.Discogs,
            PlatformListKinds.discogsRating,
        )
        tagType is TagType.Custom && tagType.key == "discogs_list_comment" -> ListClassificationResolver.classify(
            SourceType.Discogs,
            PlatformListKinds.discogsListComment,
        )
        else -> ListClassification.DEFAULT
    }

    // These sources share the file-import rule used for ITunesFile, but they pass sourceType
    // through, so the result keeps the row's actual source.
    SourceType.LocalFolder,
    SourceType.ExternalHarddrive,
    SourceType.USB,
    SourceType.CD,
    SourceType.RekordboxFile,
    -> when {
        tagType is TagType.Incognito || contextId.startsWith("file-import:") ->
            ListClassificationResolver.classify(sourceType, PlatformListKinds.fileImportAnchor)
        else -> ListClassification.DEFAULT
    }

    // These sources are always DEFAULT, whatever their context id or tag type.
    SourceType.SpotifyCsv,
    SourceType.OpenSubsonic,
    SourceType.Web,
    SourceType.Vinyl,
    SourceType.RekordboxSoundcloud,
    SourceType.RekordboxTidal,
    SourceType.RekordboxBeatport,
    SourceType.RekordboxBeatsource,
    -> ListClassification.DEFAULT
}
