package com.velnoro.djlibrary.domain.core

/**
 * Named [PlatformListKind] instances for every list flavour.
 */
public object PlatformListKinds {
    /** Tangle "tag". */
    public val tangleTag: PlatformListKind = PlatformListKind("tangle.tag")

    /** Tangle "playlist" — non-tag playlist. */
    public val tanglePlaylist: PlatformListKind = PlatformListKind("tangle.playlist")

    /** Rekordbox user playlist. */
    public val rekordboxPlaylist: PlatformListKind = PlatformListKind("rekordbox.playlist")

    /** Rekordbox "My Tag". */
    public val rekordboxMyTag: PlatformListKind = PlatformListKind("rekordbox.my_tag")

    /** Rekordbox collection (the implicit master list). */
    public val rekordboxCollection: PlatformListKind = PlatformListKind("rekordbox.collection")

    /** SoundCloud user playlist. */
    public val soundcloudPlaylist: PlatformListKind = PlatformListKind("soundcloud.playlist")

    /** SoundCloud liked tracks. */
    public val soundcloudLikes: PlatformListKind = PlatformListKind("soundcloud.likes")

    /** YouTube Music user playlist. */
    public val youtubePlaylist: PlatformListKind = PlatformListKind("youtube.playlist")

    /** YouTube Music library (the implicit master list). */
    public val youtubeLibrary: PlatformListKind = PlatformListKind("youtube.library")

    /** YouTube Music "Liked Music" auto-playlist. */
    public val youtubeLikedMusic: PlatformListKind = PlatformListKind("youtube.liked_music")

    /** Discogs user collection. */
    public val discogsCollection: PlatformListKind = PlatformListKind("discogs.collection")

    /** Discogs wantlist. */
    public val discogsWantlist: PlatformListKind = PlatformListKind("discogs.wantlist")

    /** Discogs collection sub-folder. */
    public val discogsFolder: PlatformListKind = PlatformListKind("discogs.folder")

    /** Discogs List (user-curated). */
    public val discogsList: PlatformListKind = PlatformListKind("discogs.list")

    /** Bandcamp collection. */
    public val bandcampCollection: PlatformListKind = PlatformListKind("bandcamp.collection")

    /** Bandcamp wishlist. */
    public val bandcampWishlist: PlatformListKind = PlatformListKind("bandcamp.wishlist")

    /** Bandcamp playlist. */
    public val bandcampPlaylist: PlatformListKind = PlatformListKind("bandcamp.playlist")

    /** Spotify playlist. */
    public val spotifyPlaylist: PlatformListKind = PlatformListKind("spotify.playlist")

    /** Spotify Liked Songs (the user's saved-tracks library). */
    public val spotifyLikedSongs: PlatformListKind = PlatformListKind("spotify.liked_songs")

    /**
     * Spotify-export CSV playlist, kept apart from [spotifyPlaylist].
     */
    public val spotifyCsvPlaylist: PlatformListKind = PlatformListKind("spotify_csv.playlist")

    /**
     * Spotify "Your Favorite Songs" CSV export.
     */
    public val spotifyCsvFavoriteSongs: PlatformListKind =
        PlatformListKind("spotify_csv.favorite_songs")

    /** Tidal user playlist. */
    public val tidalPlaylist: PlatformListKind = PlatformListKind("tidal.playlist")

    /** Tidal favorites (the user's saved-tracks library). */
    public val tidalFavorites: PlatformListKind = PlatformListKind("tidal.favorites")

    /** Apple Music library playlist. */
    public val appleMusicPlaylist: PlatformListKind = PlatformListKind("applemusic.playlist")

    /** Apple Music library (the implicit master list). */
    public val appleMusicLibrary: PlatformListKind = PlatformListKind("applemusic.library")

    /**
     * iTunes-Music-Library.xml user playlist, kept apart from [appleMusicPlaylist].
     */
    public val itunesPlaylist: PlatformListKind = PlatformListKind("itunes.playlist")

    /** iTunes-xml library (the implicit "all music" list). */
    public val itunesLibrary: PlatformListKind = PlatformListKind("itunes.library")

    /** OpenSubsonic user collection (the implicit "all music" list). */
    public val opensubsonicCollection: PlatformListKind =
        PlatformListKind("opensubsonic.collection")

    /** OpenSubsonic starred tracks (server-side favorites). */
    public val opensubsonicFavorites: PlatformListKind =
        PlatformListKind("opensubsonic.favorites")

    /** OpenSubsonic server-side playlist. */
    public val opensubsonicPlaylist: PlatformListKind =
        PlatformListKind("opensubsonic.playlist")

    /** File-import anchor list — internal. */
    public val fileImportAnchor: PlatformListKind = PlatformListKind("internal.file_import_anchor")

    /** Discogs rating anchor list — internal. */
    public val discogsRating: PlatformListKind = PlatformListKind("internal.discogs_rating")

    /** Discogs list-comment anchor list — internal. */
    public val discogsListComment: PlatformListKind =
        PlatformListKind("internal.discogs_list_comment")

    /** Local-storage save marker — internal. */
    public val localSaveMarker: PlatformListKind = PlatformListKind("internal.local_save_marker")

    /**
     * Sentinel for tracks that have no membership anywhere.
     */
    public val internalUnclassified: PlatformListKind =
        PlatformListKind("internal.unclassified")

    /** Every kind above except [internalUnclassified]. */
    private val all: Set<PlatformListKind> = setOf(
        tangleTag,
        tanglePlaylist,
        rekordboxPlaylist,
        rekordboxMyTag,
        rekordboxCollection,
        soundcloudPlaylist,
        soundcloudLikes,
        youtubePlaylist,
        youtubeLibrary,
        youtubeLikedMusic,
        discogsCollection,
        discogsWantlist,
        discogsFolder,
        discogsList,
        bandcampCollection,
        bandcampWishlist,
        bandcampPlaylist,
        spotifyPlaylist,
        spotifyLikedSongs,
        spotifyCsvPlaylist,
        spotifyCsvFavoriteSongs,
        tidalPlaylist,
        tidalFavorites,
        appleMusicPlaylist,
        appleMusicLibrary,
        itunesPlaylist,
        itunesLibrary,
        opensubsonicCollection,
        opensubsonicFavorites,
        opensubsonicPlaylist,
        fileImportAnchor,
        discogsRating,
        discogsListComment,
        localSaveMarker,
    )
}
