package com.velnoro.app.platform.features

/**
 * The flags of the Dev Options screen. [key] names a flag in the beta-feature stores,
 * [remoteName] is the server flag that can turn it on, and [enabledByDefault] is its built-in
 * value.
 */
enum class DevOptionsFlag(
    val key: String?,
    val remoteName: String?,
    val group: DevOptionsFlagGroup = DevOptionsFlagGroup.Developer,
    val since: String? = null,
    val alwaysVisible: Boolean = group == DevOptionsFlagGroup.Developer,
    val enabledByDefault: Boolean = false,
) {
    SPOTIFY("spotify", "enable-spotify", enabledByDefault = true),
    TANGLE_ACCOUNT("tangle-account", "enable-tangle-account"),
    CONTENT_CAPTURE("content-capture", "enable-content-capture"),
    LOCAL_PERMALINK_SKIP_PARSE("local-permalink-skip-parse", "enable-local-permalink-skip-parse"),
    YOUTUBE_BACKGROUND_PLAYBACK("youtube-background-playback", "enable-youtube-background-playback"),
    COMBINE_TRACK_MATCHING("combine-track-matching", "enable-combine-track-matching"),
    GHOST_CHANGES("ghost-changes", "enable-ghost-changes"),
    INBOX("inbox", "enable-inbox"),
    INBOX_FEDIVERSE("inbox-fediverse", "enable-inbox-fediverse"),
    BANDCAMP_SUBSONIC_COLLECTION("bandcamp-subsonic-collection", "enable-bandcamp-subsonic-collection"),
    BANDCAMP_PURCHASE_DOWNLOADS("bandcamp-purchase-downloads", "enable-bandcamp-purchase-downloads"),
    BROWSER_EXTENSION("browser-extension", "enable-browser-extension"),
    SHARED_PLAYLISTS("shared-playlists", "enable-shared-playlists"),
    REKORDBOX_LIVE_WRITE("rekordbox-live-write", "enable-rekordbox-live-write"),
    LIVE_SYNC_EVERYWHERE("live-sync-everywhere", "enable-live-sync-everywhere"),
    STORE_PURCHASE_DEMO("store-purchase-demo", "enable-store-purchase-demo", DevOptionsFlagGroup.Demo),
    LABEL_STORE_DEMO("label-store-demo", "enable-label-store-demo", DevOptionsFlagGroup.Demo),
    SOUND_SIMILARITY("sound-similarity", "enable-sound-similarity"),
    AUDIO_FINGERPRINTS("audio-fingerprints", "enable-audio-fingerprints"),
}

/** The built-in value of [flag], used until a local override or the server says otherwise. */
fun flagDefault(flag: DevOptionsFlag): Boolean = flag.enabledByDefault

/** Per-adapter live-sync flags default to on in debug builds only. */
val flagDebugDefaultTrue: Boolean
    get() = isDebug
