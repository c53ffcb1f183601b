package com.velnoro.p3.api.keychain

/** A platform whose sign-in roams through the keychain; [wire] is its name in the API. */
enum class KeychainPlatform(val wire: String) {
    Spotify("spotify"),
    Tidal("tidal"),
    YouTube("youtube"),
    SoundCloud("soundcloud"),
    Discogs("discogs"),
    Bandcamp("bandcamp"),
    MusicServers("music_servers");

    /** Identity preferences (catalog keys) roamed with the grant; secrets are never among them. */
    val syncedKeys: Set<String>
        get() = when (this) {
            Spotify -> setOf("spotify.displayName", "spotify.accountId")
            Tidal -> setOf("tidal.userId", "tidal.displayName", "tidal.countryCode")
            YouTube -> setOf("youtube.displayName", "youtube.channelId")
            SoundCloud -> setOf("soundcloud.username", "soundcloud.userId")
            Discogs -> setOf("discogs.username", "discogs.changeSignal")
            Bandcamp -> setOf("bandcamp.fanId", "bandcamp.username", "bandcamp.changeSignal", "bandcamp.privateItems")
            MusicServers -> emptySet()
        }

    /** Path segment under `/keychain/`. */
    fun pathSegment(): String = wire

    fun sortKey(): Int = ordinal

    fun displayName(): String = when (this) {
        Spotify -> "Spotify"
        Tidal -> "Tidal"
        YouTube -> "YouTube Music"
        SoundCloud -> "SoundCloud"
        Discogs -> "Discogs"
        Bandcamp -> "Bandcamp"
        MusicServers -> "Music servers"
    }

    /**
     * OAuth platforms: the refresh token stays with the keychain, so a device keeps only the
     * identity and asks the keychain for access tokens when it needs one.
     */
    fun isLocalOnly(): Boolean = this == Spotify || this == Tidal || this == YouTube || this == SoundCloud

    companion object {
        fun fromWire(value: String): KeychainPlatform? =
            entries.firstOrNull { it.wire == value.lowercase() || it.name.equals(value, ignoreCase = true) }
    }
}
