/*
 * Turns a stored track or playlist source into something the desktop can open: a streaming link,
 * an app URI, a file manager view or a launched music app. getOpenAction maps each SourceType of a
 * TrackSource to a deferred lambda, and tryOpenSource runs that lambda or falls back to the
 * source's url metadata. A second group works from a bare type, an id and a metadata list.
 * isOpenableId, hasOpenableLink, canResolveUrl and canImport say whether opening can work, and
 * tryOpenByType, tryOpenWithUrlMetadata, openIfSupported and tryImportTrack do the opening after
 * the same checks. The lambdas return an optional message, and the file-opening ones also report
 * their error text through an optional FeedbackStore.
 */
package com.velnoro.djlibrary.domain.core

import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.app.launchItunes
import com.velnoro.app.launchRekordbox
import com.velnoro.app.openAppleMusicLink
import com.velnoro.app.openUri
import com.velnoro.app.openUrl
import com.velnoro.app.showFileInManager

/**
 * Returns a lambda rather than opening at once, so a caller can treat null as "not openable"
 * before acting. Null comes back for Vinyl, RekordboxSoundcloud and Tangle, and for any branch
 * below that finds no usable url or id. A non-null String from the lambda is a message for the
 * caller.
 */
internal fun getOpenAction(source: TrackSource, feedbackStore: FeedbackStore? = null): (() -> String?)? {
    return when (source.source.type) {
        // The outer braces are the branch body and the inner braces build the returned lambda, so
        // nothing opens until the caller invokes it.
        SourceType.YouTube -> {
            { openLink(youtubeWatchUrl(source.idAtSource)) }
        }
        SourceType.Spotify,
        SourceType.SpotifyCsv -> {
            { openSpotifyTrack(source.idAtSource) }
        }
        SourceType.Tidal -> {
            { openTidalTrack(source.idAtSource) }
        }
        // Launches the Rekordbox app itself; idAtSource is not used for this type.
        SourceType.Rekordbox -> {
            { launchRekordbox() }
        }
        // These types keep a file path in idAtSource, and the file is shown in the file manager
        // rather than played.
        SourceType.LocalFolder,
        SourceType.ExternalHarddrive,
        SourceType.USB,
        SourceType.CD,
        SourceType.RekordboxFile -> {
            { openLocalFile(source, feedbackStore) }
        }
        SourceType.ITunesFile -> {
            { openItunesFile(source, feedbackStore) }
        }
        // Without url metadata these types yield no lambda, and tryOpenSource's own url fallback
        // then also finds nothing and returns false.
        SourceType.Soundcloud,
        SourceType.Bandcamp -> source.getMetadataWithKey("url")?.let { url ->
            { resolveSourceUrl(source, url) }
        }
        // Stored url metadata wins; otherwise idAtSource is used only if it is itself an http or
        // https link, so a plain id yields no action.
        SourceType.Web -> (source.getMetadataWithKey("url")
            ?: source.idAtSource.takeIf { it.startsWith("https://") || it.startsWith("http://") })
            ?.let { url ->
                { openWebLink(url) }
            }
        SourceType.OpenSubsonic -> source.getMetadataWithKey("url")?.let { url ->
            { openOpenSubsonicLink(url) }
        }
        // resolveAppleMusicUrl accepts stored url metadata, an Apple host link or a numeric
        // catalog id; anything else gives no action.
        SourceType.AppleMusic -> getAppleMusicLinkFor(source)?.let { link ->
            { openAppleMusicSong(link) }
        }
        SourceType.Vinyl -> null
        SourceType.ITunes -> {
            { openITunesSource(source) }
        }
        // Keeps the text after the last colon, so an id such as prefix:12345 opens 12345. With no
        // colon the default "" is blank, and the branch yields null.
        SourceType.RekordboxTidal -> source.idAtSource
            .substringAfterLast(":", "")
            .takeIf { it.isNotBlank() }
            ?.let { id -> { openRekordboxTidal(id) } }
        SourceType.RekordboxBeatport -> source.idAtSource
            .substringAfterLast(":", "")
            .takeIf { it.isNotBlank() }
            ?.let { id -> { openRekordboxBeatport(id) } }
        SourceType.RekordboxBeatsource -> source.idAtSource
            .substringAfterLast(":", "")
            .takeIf { it.isNotBlank() }
            ?.let { id -> { openRekordboxBeatsource(id) } }
        SourceType.RekordboxSoundcloud -> null
        SourceType.Discogs -> {
            { openDiscogsSource(source) }
        }
        SourceType.Tangle -> null
    }
}

/**
 * Null unless the source is ITunes and has a non-blank path entry; openITunesSource passes this
 * value, possibly null, to launchItunes.
 */
internal fun getITunesPath(source: TrackSource): String? {
    if (source.source.type != SourceType.ITunes) return null
    return source.getMetadataWithKey("path")?.takeIf { it.isNotBlank() }
}

/**
 * Prefers idAtSource and falls back to the path metadata, so an ITunesFile source with a blank id
 * can still open its file.
 */
internal fun getITunesFilePath(source: TrackSource): String? {
    if (source.source.type != SourceType.ITunesFile) return null
    return source.idAtSource.takeIf { it.isNotBlank() }
        ?: source.getMetadataWithKey("path")?.takeIf { it.isNotBlank() }
}

/**
 * Always returns null so that it fits the () -> String? action shape, where a non-null result
 * would be an error message.
 */
internal fun openLink(urlString: String): String? {
    openUrl(urlString)
    return null
}

internal fun openAppleMusicUrl(urlString: String) {
    // Try the app first, then the itms:// form of the link, then the browser.
    if (openAppleMusicLink(urlString)) return
    // The inequality check skips the second attempt when normalizing changed nothing, for example
    // for a link on neither Apple host.
    val normalized = normalizeAppleMusicUrl(urlString)
    if (normalized != urlString && openUri(normalized)) return
    openUrl(urlString)
}

internal fun appleMusicSongUrl(catalogId: String) = "https://music.apple.com/song/$catalogId"

internal fun getSourceLink(source: TrackSource): String? {
    return SourceLinkNormalizer.normalizeSourceId(
        sourceType = source.source.type,
        id = source.idAtSource,
        url = source.getMetadataWithKey("url"),
    )
}

private fun getAppleMusicLinkFor(source: TrackSource): String? {
    val idAtSource = source.idAtSource
    val urlMetadata = source.getMetadataWithKey("url")?.takeIf { it.isNotBlank() }
    return resolveAppleMusicUrl(idAtSource, urlMetadata)
}

internal fun resolveAppleMusicUrl(idAtSource: String, urlMetadata: String?): String? {
    return urlMetadata ?: when {
        isAppleMusicHost(idAtSource) -> idAtSource
        isNumericId(idAtSource) -> appleMusicSongUrl(idAtSource)
        else -> null
    }
}

/**
 * toLongOrNull also rejects digit strings too long for a Long, so such ids are not treated as
 * catalog ids.
 */
private fun isNumericId(value: String) = value.toLongOrNull() != null

private fun isAppleMusicHost(value: String): Boolean {
    val lower = value.lowercase()
    return lower.contains("music.apple.com") ||
        lower.contains("itunes.apple.com")
}

/**
 * The callers below treat a non-null result as an error message and null as success.
 */
internal fun fetchStoredLink(path: String): String? {
    return showFileInManager(path)
}

internal fun openLibraryLink(urlString: String): String? {
    openUrl(urlString)
    return null
}

/**
 * A non-blank url entry always wins. Otherwise a link is built from a username and either the
 * fixed ids Collection and Wishlist or a playlist name. With no usable username the result is
 * null.
 */
internal fun resolveBandcampUrl(
    sourceId: String,
    playlistName: String?,
    metadata: List<Metadata>,
    username: String?,
): String? {
    return metadata
        .firstOrNull { it.key == "url" && !it.value.isNullOrBlank() }
        ?.value
        ?: run {
            // An explicit username takes precedence over the username metadata entry; the value is
            // trimmed and an all-space name counts as missing.
            val user = (username ?: metadata.firstOrNull { it.key == "username" }?.value)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: return@run null

            when {
                sourceId == "Collection" -> "https://bandcamp.com/$user"
                sourceId == "Wishlist" -> "https://bandcamp.com/$user/wishlist"
                playlistName != null -> bandcampPlaylistUrl(user, playlistName)
                else -> null
            }
        }
}

internal fun bandcampPlaylistUrl(username: String, playlistName: String): String? {
    // Runs of characters other than a-z and 0-9 become one hyphen and the edge hyphens are
    // removed, so Deep House Vol. 3! becomes deep-house-vol-3. A name with no letters or digits
    // gives an empty slug and null.
    val slug = playlistName.lowercase()
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
    if (username.isBlank() || slug.isEmpty()) return null
    return "https://bandcamp.com/$username/playlist/$slug"
}

internal fun openWebUrl(url: String): String? {
    openUrl(url)
    return null
}

internal fun openSpotifyTrack(id: String): String? {
    // The spotify: URI is tried first; only when openUri returns false does the web player link
    // open.
    if (!openUri(spotifyTrackUri(id))) {
        openUrl(spotifyTrackUrl(id))
    }
    return null
}

internal fun openTidalTrack(id: String): String? {
    openUrl(tidalTrackUrl(id))
    return null
}

internal fun beatportTrackUrl(id: String) = "https://www.beatport.com/track/-/$id"

internal fun openBeatportTrack(id: String): String? {
    openUrl(beatportTrackUrl(id))
    return null
}

internal fun beatsourceTrackUrl(id: String) = "https://www.beatsource.com/track/-/$id"

internal fun openBeatsourceTrack(id: String): String? {
    openUrl(beatsourceTrackUrl(id))
    return null
}

/**
 * Opens a track using [getOpenAction], or the first URL metadata entry.
 * @return true if something was opened.
 */
fun tryOpenSource(source: TrackSource, feedbackStore: FeedbackStore? = null): Boolean {
    // The action's own return value is dropped here, so true means an action ran. For file sources
    // the error reaches the user only through feedbackStore.
    getOpenAction(source, feedbackStore)?.let {
        it.invoke()
        return true
    }
    // Reached when getOpenAction gives null, for example for Vinyl or Tangle sources that still
    // store a url.
    val url = source.getMetadataWithKey("url") ?: return false
    openAnyUrl(url)
    return true
}

/** Opens a URL, using the Spotify app for Spotify tracks and the Apple Music route for Apple links. */
internal fun openAnyUrl(urlString: String) {
    val lower = urlString.lowercase()
    val spotifyId = spotifyTrackIdFromUrl(urlString)
    // The Spotify check comes first, so a Spotify track link opens the app even if it also matched
    // another rule; other links go to the browser.
    when {
        spotifyId != null -> openSpotifyTrack(spotifyId)
        lower.contains("music.apple.com") || lower.contains("itunes.apple.com") -> openAppleMusicUrl(urlString)
        else -> openUrl(urlString)
    }
}

internal fun spotifyTrackIdFromUrl(urlString: String): String? {
    val trimmed = urlString.trim()
    if (trimmed.isEmpty()) return null
    val lower = trimmed.lowercase()
    val id = when {
        lower.startsWith("spotify:track:") -> trimmed.substring("spotify:track:".length)
        "spotify.com" in lower -> {
            val marker = "/track/"
            // The index is found in the lowercased copy but used on trimmed, so the id keeps its
            // original case.
            val idx = lower.indexOf(marker)
            if (idx < 0) return null
            trimmed.substring(idx + marker.length)
        }
        else -> return null
    }
    return id.substringBefore('?').substringBefore('/').takeIf { it.isNotEmpty() }
}

/** Rewrites an Apple Music web link to the itms:// scheme. */
internal fun normalizeAppleMusicUrl(urlString: String): String {
    val trimmed = urlString.trim()
    if (trimmed.isEmpty()) return trimmed
    val lower = trimmed.lowercase()
    if (!lower.contains("music.apple.com") && !lower.contains("itunes.apple.com")) {
        return trimmed
    }
    val httpUrl = trimmed.replace("music.apple.com", "itunes.apple.com", ignoreCase = true)
    val httpLower = httpUrl.lowercase()
    // A link that already uses an app scheme is returned after the host swap only, without a
    // second scheme being added.
    if (httpLower.startsWith("itunes://") || httpLower.startsWith("itms://") || httpLower.startsWith("itms-apps://")) {
        return httpUrl
    }
    val withoutScheme = when {
        httpLower.startsWith("https://") -> httpUrl.substring("https://".length)
        httpLower.startsWith("http://") -> httpUrl.substring("http://".length)
        else -> httpUrl
    }
    return "itms://$withoutScheme"
}

internal fun getOpenActionFor(type: SourceType, idAtSource: String): (() -> Unit)? {
    // Unlike getOpenAction, needs only a type and id, covers only these four streaming types and
    // returns no message.
    return when (type) {
        SourceType.Spotify,
        SourceType.SpotifyCsv -> {
            { openSpotifyTrackAction(idAtSource) }
        }
        SourceType.YouTube -> {
            { openYouTubeTrackAction(idAtSource) }
        }
        SourceType.Tidal -> {
            { openTidalTrackAction(idAtSource) }
        }
        SourceType.AppleMusic -> {
            { openAppleMusicTrackAction(idAtSource) }
        }
        else -> null
    }
}

/** Opens a track directly from its id for Spotify, YouTube, Tidal or Apple Music. */
internal fun tryOpenByType(type: SourceType, idAtSource: String): Boolean {
    // The isOpenableId gate matters for Apple Music, whose action is built for any id but is only
    // meaningful for a numeric catalog id.
    if (!isOpenableId(type, idAtSource)) return false
    getOpenActionFor(type, idAtSource)?.let {
        it.invoke()
        return true
    }
    return false
}

private fun openSpotifyTrackAction(id: String) {
    openSpotifyTrack(id)
}

private fun openYouTubeTrackAction(videoId: String) {
    openLink(youtubeWatchUrl(videoId))
}

private fun openTidalTrackAction(id: String) {
    openTidalTrack(id)
}

private fun openAppleMusicTrackAction(catalogId: String) {
    openAppleMusicUrl(appleMusicSongUrl(catalogId))
}

internal fun openIfSupported(type: SourceType, url: String): Boolean {
    // For the four streaming types canResolveUrl is always true, and the value is used as a
    // playlist id; Discogs needs an id that discogsUrl accepts without a username.
    if (!canResolveUrl(type, url)) return false
    when (type) {
        SourceType.Spotify -> openSpotifyPlaylist(url)
        SourceType.YouTube -> openYouTubePlaylist(url)
        SourceType.Tidal -> openTidalPlaylist(url)
        SourceType.AppleMusic -> openAppleMusicPlaylist(url)
        SourceType.Discogs -> {
            val discogsUrl = resolvePlaylistUrl(type, url) ?: return false
            openUrl(discogsUrl)
        }
        else -> return false
    }
    return true
}

/**
 * Opens a playlist or track link imported from [type]/[displayName] when available.
 * @return true if something was opened.
 */
fun tryImportTrack(
    type: SourceType,
    displayName: String,
    metadata: List<Metadata>,
    urlMetadata: String? = null,
): Boolean {
    // displayName is used as the playlist id here. Spotify, YouTube, Tidal and Apple Music always
    // pass canResolveUrl, so they return at this point and never reach the metadata branches
    // below.
    if (canResolveUrl(type, displayName)) {
        return openIfSupported(type, displayName)
    }
    if (!canImport(type, displayName, metadata, urlMetadata)) return false
    when (type) {
        SourceType.Soundcloud -> {
            val url = metadata.firstOrNull { it.key == "url" }?.value ?: return false
            openWebUrl(url)
            return true
        }
        SourceType.Bandcamp -> {
            // urlMetadata is passed as the playlist name, and no explicit username is given, so
            // only the username metadata entry can supply one.
            val url = resolveBandcampUrl(
                sourceId = displayName,
                playlistName = urlMetadata,
                metadata = metadata,
                username = null,
            ) ?: return false
            openLibraryLink(url)
            return true
        }
        SourceType.AppleMusic -> {
            val url = metadata.firstOrNull { it.key == "url" }?.value ?: return false
            openAppleMusicUrl(url)
            return true
        }
        SourceType.Discogs -> {
            // A stored url is preferred; otherwise the link is built from displayName and the
            // username metadata.
            val url = discogsUrlFromMetadata(metadata, displayName) ?: return false
            openUrl(url)
            return true
        }
        else -> Unit
    }
    return false
}

/** Opens a link when [metadata] carries a URL for the source type. */
fun tryOpenWithUrlMetadata(
    type: SourceType,
    idAtSource: String,
    metadata: List<Metadata>,
): Boolean {
    // Streaming ids are opened directly; stored urls are tried only for ids that cannot be opened
    // this way, such as a non-numeric Apple Music id.
    if (isOpenableId(type, idAtSource)) return tryOpenByType(type, idAtSource)
    if (!hasOpenableLink(type, idAtSource, metadata)) return false
    // Takes the first url entry, even though hasOpenableLink only required some url entry to be
    // non-blank.
    val urlString = metadata.firstOrNull { it.key == "url" }?.value ?: return false
    return when (type) {
        SourceType.Soundcloud,
        SourceType.Bandcamp,
        SourceType.Discogs,
        -> {
            openUrl(urlString)
            true
        }
        SourceType.AppleMusic -> {
            openAppleMusicUrl(urlString)
            true
        }
        else -> false
    }
}

/** True when [tryOpenByType] can play [idAtSource] without a web link. */
internal fun isOpenableId(type: SourceType, idAtSource: String): Boolean = when (type) {
    SourceType.Spotify,
    SourceType.SpotifyCsv,
    SourceType.YouTube,
    SourceType.Tidal,
    -> true
    // Only a numeric catalog id counts for Apple Music, matching how resolveAppleMusicUrl builds a
    // song link.
    SourceType.AppleMusic -> isNumericId(idAtSource)
    else -> false
}

/** Whether the track can be opened from its id or from stored URL metadata. */
fun hasOpenableLink(
    type: SourceType,
    displayName: String,
    metadata: List<Metadata>,
): Boolean {
    // displayName is checked as an id first, so streaming types count as openable even with an
    // empty metadata list.
    if (isOpenableId(type, displayName)) return true
    return when (type) {
        SourceType.Soundcloud,
        SourceType.Bandcamp,
        SourceType.AppleMusic,
        SourceType.Discogs,
        -> metadata.any { it.key == "url" && !it.value.isNullOrBlank() }
        else -> false
    }
}

internal fun canResolveUrl(type: SourceType, url: String): Boolean = when (type) {
    // The four streaming types are accepted for any string; Discogs only for discogs-wantlist or a
    // discogs-list- id with an integer, the forms that need no username.
    SourceType.Spotify,
    SourceType.YouTube,
    SourceType.Tidal,
    SourceType.AppleMusic,
    -> true
    SourceType.Discogs -> discogsUrl(url) != null
    else -> false
}

/** Whether [tryImportTrack] has a link to open for this playlist. */
fun canImport(
    type: SourceType,
    displayName: String,
    metadata: List<Metadata>,
    urlMetadata: String?,
): Boolean {
    // Follows the branches of tryImportTrack, so a true result here matches what that function
    // will try to open.
    if (canResolveUrl(type, displayName)) return true
    return when (type) {
        SourceType.Soundcloud,
        SourceType.AppleMusic,
        -> metadata.any { it.key == "url" && !it.value.isNullOrBlank() }
        SourceType.Bandcamp -> resolveBandcampUrl(
            sourceId = displayName,
            playlistName = urlMetadata,
            metadata = metadata,
            username = null,
        ) != null
        SourceType.Discogs -> discogsUrlFromMetadata(metadata, displayName) != null
        else -> false
    }
}

internal fun spotifyTrackUri(id: String) = "spotify:track:$id"

internal fun spotifyTrackUrl(id: String) = "https://open.spotify.com/track/$id"

internal fun youtubeWatchUrl(videoId: String) = "https://www.youtube.com/watch?v=$videoId"

internal fun tidalTrackUrl(id: String) = "https://tidal.com/browse/track/$id"

private fun spotifyPlaylistUri(id: String) = "spotify:playlist:$id"

private fun spotifyPlaylistUrl(id: String) = "https://open.spotify.com/playlist/$id"

private fun youtubePlaylistUrl(id: String) = "https://www.youtube.com/playlist?list=$id"

private fun tidalPlaylistUrl(id: String) =
    if (id == "tidal-favorites") "https://tidal.com/my-collection/tracks"
    else "https://tidal.com/browse/playlist/$id"

/** Returns a web URL for a Tidal, Apple Music or Discogs playlist id. */
fun resolvePlaylistUrl(
    type: SourceType,
    idAtSource: String,
    discogsUsername: String? = null,
): String? {
    return when (type) {
        SourceType.Discogs -> discogsUrl(idAtSource, discogsUsername)
        SourceType.Tidal -> tidalPlaylistUrl(idAtSource)
        SourceType.AppleMusic -> appleMusicPlaylistUrl(idAtSource)
        else -> null
    }
}

internal fun discogsUrl(collectionId: String, username: String? = null): String? {
    val user = username?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        collectionId == "discogs-wantlist" -> "https://www.discogs.com/mywantlist"
        collectionId == "discogs-collection" -> user?.let { "https://www.discogs.com/user/$it/collection" }
        collectionId.startsWith("discogs-collection-folder-") -> {
            val folderId = collectionId
                .removePrefix("discogs-collection-folder-")
                .toIntOrNull()
            if (user != null && folderId != null) {
                "https://www.discogs.com/user/$user/collection?folder=$folderId"
            } else {
                null
            }
        }
        collectionId.startsWith("discogs-list-") -> {
            // A suffix that is not an integer returns null from discogsUrl as a whole.
            val listId = collectionId.removePrefix("discogs-list-").toIntOrNull() ?: return null
            when {
                user != null -> "https://www.discogs.com/user/$user/lists/$listId"
                else -> "https://www.discogs.com/lists/$listId"
            }
        }
        else -> null
    }
}

internal fun getUsername(metadata: List<Metadata>): String? {
    // Blank entries are skipped, so a later non-blank username can still be found; the value
    // returned is trimmed.
    return metadata
        .firstOrNull { it.key == "username" && !it.value.isNullOrBlank() }
        ?.value
        ?.trim()
}

private fun discogsUrlFromMetadata(metadata: List<Metadata>, sourceId: String): String? {
    // A stored url wins over a link built from the collection id, so Discogs pages that these
    // rules cannot name still open.
    return metadata
        .firstOrNull { it.key == "url" && !it.value.isNullOrBlank() }
        ?.value
        ?: discogsUrl(sourceId, getUsername(metadata))
}

internal fun openSpotifyPlaylist(id: String): String? {
    if (!openUri(spotifyPlaylistUri(id))) {
        openUrl(spotifyPlaylistUrl(id))
    }
    return null
}

internal fun openYouTubePlaylist(id: String): String? {
    openUrl(youtubePlaylistUrl(id))
    return null
}

internal fun openTidalPlaylist(id: String): String? {
    openUrl(tidalPlaylistUrl(id))
    return null
}

private fun appleMusicPlaylistUrl(id: String) =
    if (id == "apple-music-library") "https://music.apple.com/library/all-songs"
    else "https://music.apple.com/library/playlist/$id"

internal fun openAppleMusicPlaylist(id: String): String? {
    openUrl(appleMusicPlaylistUrl(id))
    return null
}

/**
 * Shows the file in the file manager. A returned failure message is reported
 * through [feedbackStore] and passed back to the caller.
 */
private fun openLocalFile(
    source: TrackSource,
    feedbackStore: FeedbackStore?,
): String? {
    // For these types idAtSource is the file path itself. The message is returned whether or not a
    // feedbackStore was given, so a caller without one can still see it.
    val path = source.idAtSource
    val message = fetchStoredLink(path)
    if (message != null && feedbackStore != null) {
        // The message is trimmed and ends in exactly one period, so Not found and Not found. both
        // become Not found. Without autoDismiss it stays until the user closes it.
        feedbackStore.showFeedback(
            Feedback(
                id = "file_open_error",
                message = message.trim().trimEnd('.') + ".",
                title = "Couldn’t open file",
                intent = FeedbackIntent.Critical,
                autoDismiss = false,
                errorDomain = "filesystem",
                errorCode = "open_file_failed",
            )
        )
    }
    return message
}

private fun openItunesFile(
    source: TrackSource,
    feedbackStore: FeedbackStore?,
): String? {
    // With no usable path, nothing is opened and null is returned, so no error is reported either.
    val path = getITunesFilePath(source) ?: return null
    val message = fetchStoredLink(path)
    if (message != null && feedbackStore != null) {
        feedbackStore.showFeedback(
            Feedback(
                id = "file_open_error",
                message = message.trim().trimEnd('.') + ".",
                title = "Couldn’t open file",
                intent = FeedbackIntent.Critical,
                autoDismiss = false,
                errorDomain = "filesystem",
                errorCode = "open_file_failed",
            )
        )
    }
    return message
}

private fun resolveSourceUrl(source: TrackSource, urlString: String): String? {
    // Bandcamp and other types go through different wrappers, but both end in openUrl and return
    // null.
    return when (source.source.type) {
        SourceType.Bandcamp -> openLibraryLink(urlString)
        else -> openWebUrl(urlString)
    }
}

private fun openWebLink(urlString: String): String? {
    openUrl(urlString)
    return null
}

private fun openOpenSubsonicLink(urlString: String): String? {
    openUrl(urlString)
    return null
}

private fun openAppleMusicSong(urlString: String): String? {
    openAppleMusicUrl(urlString)
    return null
}

private fun openRekordboxTidal(id: String): String? {
    return openTidalTrack(id)
}

private fun openRekordboxBeatport(id: String): String? {
    return openBeatportTrack(id)
}

private fun openRekordboxBeatsource(id: String): String? {
    return openBeatsourceTrack(id)
}

private fun openDiscogsSource(source: TrackSource): String? {
    // Does nothing when no url is stored; the result is null in either case.
    source.getMetadataWithKey("url")?.let(::openUrl)
    return null
}

private fun openITunesSource(source: TrackSource) = launchItunes(getITunesPath(source))
