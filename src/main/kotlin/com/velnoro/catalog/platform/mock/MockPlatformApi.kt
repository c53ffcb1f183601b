/*
 * Serves HTTP requests aimed at the Spotify and SoundCloud account and API hosts by building JSON
 * responses locally. route answers either token host with a fixed token body. For the API hosts it
 * splits the path into segments and walks a chain of method-and-path checks for that platform, and
 * the first match returns. Each handler reads one state snapshot from the store up front for
 * lookups and sends every change through store.updateState, whose lambda returns the new state
 * paired with a result that updateState hands back. Track, album and artist identifiers are
 * encoded and decoded by MockCatalog, and isAuthorized only checks credentials by host, apart from
 * routing.
 */
package com.velnoro.catalog.platform.mock

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import java.util.Locale
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Offline stand-in for the Spotify Web API and SoundCloud API.
 * Any path outside the handled routes answers 404.
 *
 * State is read and written through [MockPlatformsStore] on every call.
 */
public class MockPlatformApi(private val store: MockPlatformsStore) {

    /**
     * Calls on the API hosts are judged by the Authorization header and calls on the account hosts
     * by the separate token argument, each through MockTokenMatcher; an unknown host is never
     * authorized.
     */
    public fun isAuthorized(host: String, authorization: String?, token: String?): Boolean =
        when (host) {
            in API_HOSTS -> MockTokenMatcher.isMockAfterSpace(authorization)
            in ACCOUNTS_HOSTS -> MockTokenMatcher.isMockPrefixed(token)
            else -> false
        }

    public suspend fun route(method: HttpMethod, url: Url, body: String): HttpResponse2 {
        // Token hosts are checked before the API dispatch and answer the same grant whatever the
        // method, path or body.
        if (url.host == "accounts.spotify.com") {
            return tokenResponse("mock-spotify-access", "mock-spotify-refresh")
        }
        if (url.host == "secure.soundcloud.com") {
            // SoundCloud's grant carries no refresh token, so tokenResponse leaves that field out.
            return tokenResponse("mock-soundcloud-access", refreshToken = null)
        }
        return when (url.host) {
            "api.spotify.com" -> handleSpotify(method, url, body)
            "api.soundcloud.com" -> handleSoundcloud(method, url, body)
            else -> notFoundResponse()
        }
    }

    // ---- token exchange ----

    private fun tokenResponse(accessToken: String, refreshToken: String?): HttpResponse2 =
        okResponse(
            buildJsonObject {
                put("access_token", accessToken)
                // The field is omitted rather than written as null when there is no refresh token.
                if (refreshToken != null) {
                    put("refresh_token", refreshToken)
                }
                put("token_type", "Bearer")
                // 10 × 365 days in seconds gives 315,360,000; the value is fixed and does not
                // depend on the clock.
                put("expires_in", 10 * 365 * 24 * 60 * 60)
            },
        )

    // ---- Spotify ----

    private suspend fun handleSpotify(method: HttpMethod, url: Url, body: String): HttpResponse2 {
        // Strips the /v1 prefix, trailing slashes and empty parts, so "/v1/me/tracks/" becomes
        // ["me", "tracks"] and a bare "/v1" becomes an empty list that matches no route.
        val segments = url.encodedPath.removePrefix("/v1").trimEnd('/').split('/').filter { it.isNotEmpty() }
        // Lookups such as existence checks use this one snapshot, while every write below goes
        // through updateState.
        val state = store.getState()

        // GET /me
        if (method == HttpMethod.Get && segments == listOf("me")) {
            return okResponse(spotifyCurrentUser())
        }

        // GET /me/tracks?limit=&offset= - saved tracks
        if (method == HttpMethod.Get && segments == listOf("me", "tracks")) {
            // Sorted newest first by addedAtMs before paging, so offset 0 holds the most recent
            // likes.
            val entries = state.spotifyLikes.sortedByDescending { it.addedAtMs }
            return okResponse(paginate(url, entries, ::spotifySavedTrackJson))
        }

        // GET /me/playlists?limit=&offset=
        if (method == HttpMethod.Get && segments == listOf("me", "playlists")) {
            // Playlists page in the order the state stores them.
            return okResponse(paginate(url, state.spotifyPlaylists, ::spotifyPlaylistJson))
        }

        // POST /me/playlists - create
        if (method == HttpMethod.Post && segments == listOf("me", "playlists")) {
            // A blank body, an unparseable body or an absent name falls back to "New playlist".
            val name = parseJsonObject(body)?.get("name")?.jsonPrimitive?.contentOrNull ?: "New playlist"
            // createPlaylist pairs the new state with the created playlist, which updateState
            // returns; a Spotify playlist is always created with no tracks.
            val created = store.updateState { st, now -> st.createPlaylist(MockPlatform.Spotify, name, emptyList(), now) }
            // Answers 201 with the playlist JSON, unlike the other Spotify writes, which answer
            // 200.
            return HttpResponse2(HttpStatusCode.Created, spotifyPlaylistJson(created).toString())
        }

        // PUT|DELETE /me/library?uris=spotify:track:{id},...
        if (segments == listOf("me", "library")) {
            // This block is matched before any method check, so every method reaches it; only PUT
            // and DELETE change state.
            val query = url.parameters["uris"] ?: ""
            val uris = query.split(',').filter { it.isNotBlank() }
            // Also accept uris from the JSON body.
            val bodyUris = parseJsonObject(body)
                ?.get("uris")
                ?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
                .orEmpty()
            // Query uris come first, then body uris; duplicates are kept.
            val allUris = uris + bodyUris
            // Only spotify:track: uris become track indices; the non-local return ends the whole
            // request with 400 on the first undecodable id, before any state change.
            val trackIndices = allUris
                .mapNotNull { it.stripUriPrefix("spotify:track:") }
                .map { idText -> MockCatalog.decodeTrackIndex(idText) ?: return badRequestResponse("Invalid track uri: $idText") }
            // Playlist uris are collected for every method but used only by DELETE.
            val playlistIds = allUris.mapNotNull { it.stripUriPrefix("spotify:playlist:") }
            when (method) {
                // PUT likes the tracks with the current time and ignores any playlist uris.
                HttpMethod.Put -> store.updateState { st, now -> st.like(MockPlatform.Spotify, trackIndices, now) to Unit }
                // DELETE unlikes the tracks and then deletes each listed playlist, all inside one
                // updateState call.
                HttpMethod.Delete ->
                    store.updateState { st, _ ->
                        val afterUnlike = st.unlike(MockPlatform.Spotify, trackIndices.toSet())
                        playlistIds.fold(afterUnlike) { s, playlistId ->
                            s.deletePlaylist(MockPlatform.Spotify, playlistId)
                        } to Unit
                    }
                else -> return notFoundResponse()
            }
            // Answers an empty JSON object even when no uris were given.
            return okResponse(JsonObject(emptyMap()))
        }

        // GET /playlists/{id}, PUT /playlists/{id}
        if (segments.size == 2 && segments[0] == "playlists") {
            val playlistId = segments[1]
            // An unknown id answers 404 before the method is checked, so an unsupported method on
            // a missing playlist also gets 404.
            val playlist = state.playlist(MockPlatform.Spotify, playlistId) ?: return notFoundResponse()
            when (method) {
                HttpMethod.Get -> return okResponse(spotifyPlaylistJson(playlist))
                HttpMethod.Put -> {
                    val newName = parseJsonObject(body)?.get("name")?.jsonPrimitive?.contentOrNull
                    // A PUT without a name leaves the playlist untouched but still answers 200.
                    if (newName != null) {
                        store.updateState { st, now ->
                            st.renamePlaylist(MockPlatform.Spotify, playlistId, newName, now) to Unit
                        }
                    }
                    return okResponse(JsonObject(emptyMap()))
                }
                else -> return notFoundResponse()
            }
        }

        // GET|POST|PUT|DELETE /playlists/{id}/items
        if (segments.size == 3 && segments[0] == "playlists" && segments[2] == "items") {
            val playlistId = segments[1]
            // Existence is judged on the snapshot read at the start of the call.
            val playlist = state.playlist(MockPlatform.Spotify, playlistId) ?: return notFoundResponse()
            // Parsed once for the write branches; the result is null when the body is blank or not
            // a JSON object.
            val json = parseJsonObject(body)
            // GET /playlists/{id}/items - tracks in order
            if (method == HttpMethod.Get) {
                // Entries page in stored playlist order using the saved-track shape, so each item
                // carries added_at.
                return okResponse(paginate(url, playlist.entries, ::spotifySavedTrackJson))
            }
            // Each write branch assigns this transform, which is then applied inside the single
            // updateState below; branches that return early leave it unset.
            val change: (MockPlatformsState, Long) -> MockPlatformsState
            when (method) {
                HttpMethod.Post -> {
                    // POST /playlists/{id}/items - add tracks
                    val items = json?.get("uris")?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
                    // Unlike removal by uri, an invalid uri here fails the request with 400; a
                    // missing uris array adds nothing.
                    val tracks = items.map { uri ->
                        uri.stripUriPrefix("spotify:track:")?.let { MockCatalog.decodeTrackIndex(it) }
                            ?: return badRequestResponse("Invalid track uri: $uri")
                    }
                    // An absent or non-integer position is passed to addTracks as null.
                    val position = json?.get("position")?.jsonPrimitive?.intOrNull
                    change = { st, now -> st.addTracks(MockPlatform.Spotify, playlistId, tracks, position, now) }
                }
                HttpMethod.Delete -> {
                    val positions = json?.get("positions")?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull }
                    // A positions array, even an empty one, takes precedence over items.
                    if (positions != null) {
                        // DELETE /playlists/{id}/items with `positions` - remove by index
                        change = { st, now ->
                            st.removePositions(MockPlatform.Spotify, playlistId, positions.toSet(), now)
                        }
                    } else {
                        // DELETE /playlists/{id}/items with `items[].uri` - remove by track id
                        val trackIds = json?.get("items")?.jsonArray
                            ?.mapNotNull { it.jsonObject["uri"]?.jsonPrimitive?.contentOrNull }
                            ?.mapNotNull { uri -> uri.stripUriPrefix("spotify:track:")?.let { MockCatalog.decodeTrackIndex(it) } }
                            ?: emptyList()
                        // Here undecodable or non-track uris are dropped without error, and a body
                        // with neither field removes nothing.
                        change = { st, now ->
                            st.removeTracks(MockPlatform.Spotify, playlistId, trackIds.toSet(), now)
                        }
                    }
                }
                HttpMethod.Put -> {
                    // PUT /playlists/{id}/items - reorder by `range_start` / `insert_before` / `range_length`
                    val rangeStart = json?.get("range_start")?.jsonPrimitive?.intOrNull ?: return badRequestResponse("range_start")
                    // json is non-null here because the previous line returned otherwise; each
                    // required field, when missing, gives a 400 naming that field.
                    val insertBefore = json.get("insert_before")?.jsonPrimitive?.intOrNull ?: return badRequestResponse("insert_before")
                    // range_length defaults to 1, which moves a single item.
                    val rangeLength = json.get("range_length")?.jsonPrimitive?.intOrNull ?: 1
                    change = { st, now ->
                        st.reorder(MockPlatform.Spotify, playlistId, rangeStart, insertBefore, rangeLength, now)
                    }
                }
                else -> return notFoundResponse()
            }
            // Runs the chosen change and returns the playlist's number from the resulting state,
            // or null when the playlist is no longer there.
            val snapshot = store.updateState { st, now ->
                val next = change(st, now)
                next to next.playlist(MockPlatform.Spotify, playlistId)?.number
            }
            // POST answers 201 and the others 200; a missing playlist yields number 0, so
            // snapshot_id reads "mock-snapshot-0".
            return HttpResponse2(
                if (method == HttpMethod.Post) HttpStatusCode.Created else HttpStatusCode.OK,
                buildJsonObject { put("snapshot_id", snapshotId(snapshot ?: 0L)) }.toString(),
            )
        }

        // GET /albums?ids=
        if (method == HttpMethod.Get && segments == listOf("albums")) {
            val ids = url.parameters["ids"] ?: ""
            // Unknown album ids are dropped, so the array can be shorter than the list of
            // requested ids.
            val albums = ids.split(',').filter { it.isNotBlank() }.mapNotNull { spotifyAlbumDetailJson(it) }
            return okResponse(buildJsonObject { put("albums", JsonArray(albums)) })
        }

        // GET /albums/{id}
        if (method == HttpMethod.Get && segments.size == 2 && segments[0] == "albums") {
            // Uses the same detail shape as the batch route, but an undecodable id answers 404.
            val album = spotifyAlbumDetailJson(segments[1]) ?: return notFoundResponse()
            return okResponse(album)
        }

        // GET /tracks/{id}
        if (method == HttpMethod.Get && segments.size == 2 && segments[0] == "tracks") {
            val index = MockCatalog.decodeTrackIndex(segments[1]) ?: return notFoundResponse()
            return okResponse(spotifyTrackJson(index))
        }

        // GET /search?q=&limit=
        if (method == HttpMethod.Get && segments == listOf("search")) {
            // Limit defaults to 10, also when it is not numeric; a missing q searches with an
            // empty string.
            val limit = url.parameters["limit"]?.toIntOrNull() ?: 10
            val query = url.parameters["q"] ?: ""
            val matches = MockCatalog.searchTrackIndices(query, limit)
            return okResponse(
                buildJsonObject {
                    put(
                        "tracks",
                        buildJsonObject {
                            put("items", JsonArray(matches.map(::spotifyTrackJson)))
                            put("next", null as String?)
                            // total counts only the returned matches, and next is always null, so
                            // search results are not paged.
                            put("total", matches.size)
                        },
                    )
                },
            )
        }

        return notFoundResponse()
    }

    /**
     * Fixed identity; the same id and name appear as owner on every Spotify playlist.
     */
    private fun spotifyCurrentUser(): JsonObject = buildJsonObject {
        put("id", "qa-tester")
        put("display_name", "QA Tester")
    }

    private fun spotifyPlaylistJson(playlist: MockPlaylist): JsonObject = buildJsonObject {
        put("id", playlist.id)
        put("name", playlist.name)
        put(
            "owner",
            buildJsonObject {
                put("id", "qa-tester")
                put("display_name", "QA Tester")
            },
        )
        // Derived from the playlist's number, so it changes whenever that number changes.
        put("snapshot_id", snapshotId(playlist.number))
        // Only the count is reported; the tracks themselves come through the items route.
        put("tracks", buildJsonObject { put("total", playlist.entries.size) })
        put("public", false)
        put("collaborative", false)
        put("type", "playlist")
        put("uri", "spotify:playlist:${playlist.id}")
    }

    /**
     * The same shape serves both liked tracks and playlist items.
     */
    private fun spotifySavedTrackJson(entry: MockEntry): JsonObject = buildJsonObject {
        put("added_at", isoTimestamp(entry.addedAtMs))
        put("track", spotifyTrackJson(entry.track))
    }

    private fun spotifyTrackJson(index: Int): JsonObject {
        // index is used directly as a position in MockCatalog.allTracks.
        val track = MockCatalog.allTracks[index]
        val id = MockCatalog.encodeTrackId(index)
        return buildJsonObject {
            put("id", id)
            put("name", track.title)
            put("artists", spotifyArtistsJson(track.artists))
            put("album", spotifyAlbumJson(track.album))
            // Converts seconds to milliseconds, so 215 s becomes 215000.
            put("duration_ms", track.durationSeconds * 1000)
            put("uri", "spotify:track:$id")
            put("is_local", false)
            put("disc_number", 1)
            put("explicit", false)
            put("external_urls", buildJsonObject { put("spotify", "https://open.spotify.com/track/$id") })
            put("href", "https://api.spotify.com/v1/tracks/$id")
            // Gives the 1-based position of this track within its album's index list, so the third
            // listed index gives 3; an index absent from the list would give 0.
            put("track_number", MockCatalog.trackIndicesByAlbum(track.album).indexOf(index) + 1)
            put("type", "track")
        }
    }

    /**
     * Each artist id is computed from the name by MockCatalog.encodeArtistId.
     */
    private fun spotifyArtistsJson(names: List<String>): JsonArray = JsonArray(
        names.map { name -> buildJsonObject { put("id", MockCatalog.encodeArtistId(name)); put("name", name) } },
    )

    private fun spotifyAlbumJson(album: String): JsonObject {
        val albumId = MockCatalog.encodeAlbumId(album)
        val indices = MockCatalog.trackIndicesByAlbum(album)
        // Release year and artists come from the album's first listed track.
        val first = MockCatalog.allTracks[indices.first()]
        return buildJsonObject {
            put("id", albumId)
            put("name", album)
            // An album with one track is labelled single, and one with two or more is labelled
            // album.
            put("album_type", if (indices.size > 1) "album" else "single")
            put("total_tracks", indices.size)
            put("external_urls", buildJsonObject { put("spotify", "https://open.spotify.com/album/$albumId") })
            put("href", "https://api.spotify.com/v1/albums/$albumId")
            put("images", JsonArray(emptyList()))
            // Only the year is known, which matches the precision field below.
            put("release_date", first.year.toString())
            put("release_date_precision", "year")
            put("type", "album")
            put("uri", "spotify:album:$albumId")
            put("artists", spotifyArtistsJson(first.artists))
        }
    }

    /**
     * Returns null when MockCatalog cannot decode the id to an album title; callers either drop
     * that album or answer 404.
     */
    private fun spotifyAlbumDetailJson(albumId: String): JsonObject? {
        val album = MockCatalog.decodeAlbumTitle(albumId) ?: return null
        // Adds label and an empty track list to the summary object; on any key overlap, the map on
        // the right wins.
        return JsonObject(
            spotifyAlbumJson(album) + mapOf(
                "label" to JsonPrimitive("Mock Records"),
                "tracks" to buildJsonObject { put("items", JsonArray(emptyList())) },
            ),
        )
    }

    /**
     * Serves every Spotify paged list, with offset defaulting to 0 and limit to 20, also when they
     * are not numeric. For example, with 45 items and limit 20, offset 20 takes items 20 to 39,
     * nextOffset is 40 and next points there; offset 40 takes 5 items, and since nextOffset 45 is
     * not below 45, next is null.
     */
    private fun <T> paginate(url: Url, all: List<T>, transform: (T) -> JsonElement): JsonObject {
        val offset = url.parameters["offset"]?.toIntOrNull() ?: 0
        val limit = url.parameters["limit"]?.toIntOrNull() ?: 20
        val slice = all.drop(offset).take(limit)
        val nextOffset = offset + slice.size
        // The next link keeps only offset and limit; other query parameters are not carried over.
        val next = if (nextOffset < all.size) "https://api.spotify.com${url.encodedPath}?offset=$nextOffset&limit=$limit" else null
        return buildJsonObject {
            put("items", JsonArray(slice.map(transform)))
            put("next", next)
            put("offset", offset)
            put("limit", limit)
            put("total", all.size)
        }
    }

    /**
     * Turns a playlist number into its snapshot_id string.
     */
    private fun snapshotId(revision: Long): String = "mock-snapshot-$revision"

    // Track indices from `tracks[].urn` (or `tracks[].id`); null when the body has no `tracks` array.
    private fun extractTrackIds(json: JsonObject?): List<Int>? {
        // A missing or non-array tracks field returns null, which lets the SoundCloud PUT tell
        // "leave tracks alone" apart from an empty list.
        val trackIds = json?.get("tracks") as? JsonArray ?: return null
        // Takes the number after the last colon of urn, so "soundcloud:tracks:42" gives 42, and
        // otherwise falls back to a numeric id; entries that decode to no track are dropped.
        return trackIds.mapNotNull { element ->
            val id = (element as? JsonObject)?.get("urn")?.jsonPrimitive?.contentOrNull?.substringAfterLast(':')?.toLongOrNull()
                ?: (element as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            id?.let { MockCatalog.decodeTrackNumber(it) }
        }
    }

    /**
     * next_href is always null, so SoundCloud collections come back unpaged.
     */
    private fun soundcloudCollectionJson(collection: List<JsonElement>): JsonObject = buildJsonObject {
        put("collection", JsonArray(collection))
        put("next_href", null as String?)
    }

    // ---- SoundCloud ----

    private suspend fun handleSoundcloud(method: HttpMethod, url: Url, body: String): HttpResponse2 {
        // SoundCloud paths carry no version prefix, so only trailing slashes and empty parts are
        // removed.
        val segments = url.encodedPath.trimEnd('/').split('/').filter { it.isNotEmpty() }
        val state = store.getState()

        // GET /me
        if (method == HttpMethod.Get && segments == listOf("me")) {
            return okResponse(
                buildJsonObject {
                    put("id", 9000000001L)
                    put("username", "QA Tester")
                    put("full_name", "QA Tester")
                },
            )
        }

        // GET /me/playlists
        if (method == HttpMethod.Get && segments == listOf("me", "playlists")) {
            // Playlists come in stored order, each with its full track objects.
            return okResponse(soundcloudCollectionJson(state.soundcloudPlaylists.map { soundcloudPlaylistJson(it) }))
        }

        // GET /me/likes/tracks
        if (method == HttpMethod.Get && segments == listOf("me", "likes", "tracks")) {
            // Likes are listed newest first.
            val likes = state.soundcloudLikes.sortedByDescending { it.addedAtMs }
            return okResponse(soundcloudCollectionJson(likes.map { soundcloudLikeJson(it) }))
        }

        // GET /me/likes/playlists
        if (method == HttpMethod.Get && segments == listOf("me", "likes", "playlists")) {
            // Liked playlists are not kept in state, so this route always answers an empty
            // collection.
            return okResponse(soundcloudCollectionJson(emptyList()))
        }

        // GET /tracks?q=&limit=
        if (method == HttpMethod.Get && segments == listOf("tracks")) {
            val limit = url.parameters["limit"]?.toIntOrNull() ?: 10
            val query = url.parameters["q"] ?: ""
            val matches = MockCatalog.searchTrackIndices(query, limit)
            // Search answers a bare JSON array rather than a collection wrapper; limit defaults to
            // 10.
            return okResponse(JsonArray(matches.map { soundcloudTrackJson(it) }))
        }

        // GET /tracks/{id}
        if (method == HttpMethod.Get && segments.size == 2 && segments[0] == "tracks") {
            // The id must parse as a Long and decode through decodeTrackNumber, otherwise the
            // route answers 404.
            val index = segments[1].toLongOrNull()?.let { MockCatalog.decodeTrackNumber(it) } ?: return notFoundResponse()
            return okResponse(soundcloudTrackJson(index))
        }

        // POST|DELETE /likes/tracks/{id}
        if (segments.size == 3 && segments[0] == "likes" && segments[1] == "tracks") {
            // An invalid id answers 404 before the method is looked at.
            val index = segments[2].toLongOrNull()?.let { MockCatalog.decodeTrackNumber(it) } ?: return notFoundResponse()
            when (method) {
                // POST likes this single track with the current time, and DELETE unlikes it.
                HttpMethod.Post ->
                    store.updateState { st, now -> st.like(MockPlatform.SoundCloud, listOf(index), now) to Unit }
                HttpMethod.Delete ->
                    store.updateState { st, _ -> st.unlike(MockPlatform.SoundCloud, setOf(index)) to Unit }
                else -> return notFoundResponse()
            }
            // Both methods answer 200 with an empty object.
            return okResponse(JsonObject(emptyMap()))
        }

        // POST /playlists - create
        if (method == HttpMethod.Post && segments == listOf("playlists")) {
            // The body nests its fields under playlist; without that wrapper the playlist gets the
            // default title and no tracks.
            val playlistJson = parseJsonObject(body)?.get("playlist")?.jsonObject
            val title = playlistJson?.get("title")?.jsonPrimitive?.contentOrNull ?: "New playlist"
            val tracks = extractTrackIds(playlistJson) ?: emptyList()
            val created = store.updateState { st, now -> st.createPlaylist(MockPlatform.SoundCloud, title, tracks, now) }
            return HttpResponse2(HttpStatusCode.Created, soundcloudPlaylistJson(created).toString())
        }

        // GET|PUT|DELETE /playlists/{id}
        if (segments.size == 2 && segments[0] == "playlists") {
            val playlistId = segments[1]
            // Existence is checked on the snapshot before the method.
            val playlist = state.playlist(MockPlatform.SoundCloud, playlistId) ?: return notFoundResponse()
            when (method) {
                HttpMethod.Get -> return okResponse(soundcloudPlaylistJson(playlist))
                HttpMethod.Put -> {
                    val playlistJson = parseJsonObject(body)?.get("playlist")?.jsonObject
                    val newTitle = playlistJson?.get("title")?.jsonPrimitive?.contentOrNull
                    val tracks = extractTrackIds(playlistJson)
                    // Title and track changes run in one updateState call, and the playlist is
                    // re-read from the resulting state, so the response reflects both.
                    val updated = store.updateState { st, now ->
                        var next = st
                        if (newTitle != null) {
                            next = next.renamePlaylist(MockPlatform.SoundCloud, playlistId, newTitle, now)
                        }
                        // tracks is null only when the body had no tracks array; an empty array
                        // clears the playlist.
                        if (tracks != null) {
                            next = next.replaceTracks(MockPlatform.SoundCloud, playlistId, tracks, now)
                        }
                        next to next.playlist(MockPlatform.SoundCloud, playlistId)
                    }
                    // null means the playlist was gone by the time the update ran.
                    return if (updated != null) okResponse(soundcloudPlaylistJson(updated)) else notFoundResponse()
                }
                HttpMethod.Delete -> {
                    // Deletion answers 200 with an empty object.
                    store.updateState { st, _ -> st.deletePlaylist(MockPlatform.SoundCloud, playlistId) to Unit }
                    return okResponse(JsonObject(emptyMap()))
                }
                else -> return notFoundResponse()
            }
        }

        return notFoundResponse()
    }

    private fun soundcloudPlaylistJson(playlist: MockPlaylist): JsonObject = buildJsonObject {
        // SoundCloud ids are numeric, so the stored id string is sent as a Long.
        put("id", playlist.id.toLong())
        put("title", playlist.name)
        put("permalink_url", "https://soundcloud.com/qa-tester/sets/${slugify(playlist.name)}")
        put("tracks", JsonArray(playlist.tracks.map { soundcloudTrackJson(it) }))
        // track_count is the number of entries in the playlist.
        put("track_count", playlist.entries.size)
        put("created_at", formatTimestamp(playlist.createdAt))
        put("last_modified", formatTimestamp(playlist.updatedAt))
    }

    private fun soundcloudTrackJson(index: Int): JsonObject {
        val track = MockCatalog.allTracks[index]
        // All artists are joined into one name, which serves both as the user's username and as
        // the input for its numeric id.
        val artist = MockCatalog.joinArtists(track)
        return buildJsonObject {
            put("id", MockCatalog.encodeTrackNumber(index))
            put("title", track.title)
            put("user", buildJsonObject { put("id", MockCatalog.encodeArtistNumber(artist)); put("username", artist) })
            put("duration", track.durationSeconds * 1000)
            put("permalink_url", "https://soundcloud.com/${slugify(artist)}/${slugify(track.title)}")
            // Only the release year is known, so the timestamp is midnight UTC on the first day of
            // that year, in SoundCloud's format.
            put("created_at", "${track.year}/01/01 00:00:00 +0000")
        }
    }

    /**
     * A liked track reuses the track object and adds kind and a urn whose last part is the numeric
     * id, the form that extractTrackIds reads.
     */
    private fun soundcloudLikeJson(entry: MockEntry): JsonObject {
        val id = MockCatalog.encodeTrackNumber(entry.track)
        return JsonObject(
            soundcloudTrackJson(entry.track) + mapOf(
                "kind" to JsonPrimitive("track"),
                "urn" to JsonPrimitive("soundcloud:tracks:$id"),
            ),
        )
    }

    /**
     * Lowercases with the root locale, turns each run of other characters into a single hyphen and
     * trims hyphens at the edges, so "Hello, World!" becomes "hello-world".
     */
    private fun slugify(text: String): String =
        text.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun isoTimestamp(millis: Long): String {
        // Truncates to whole seconds so the ISO text carries no fraction; 1500 ms becomes 1000 ms.
        val instant = Instant.fromEpochMilliseconds(millis / 1000 * 1000)
        return instant.toString()
    }

    // SoundCloud timestamp format: yyyy/MM/dd HH:mm:ss +0000
    private fun formatTimestamp(millis: Long): String {
        // Removes the trailing Z, splits at T and swaps the date dashes for slashes; this depends
        // on isoTimestamp leaving no fractional seconds.
        val iso = isoTimestamp(millis).removeSuffix("Z").split('T')
        return "${iso[0].replace('-', '/')} ${iso[1]} +0000"
    }

    private fun parseJsonObject(text: String): JsonObject? {
        // Blank bodies return null without parsing.
        if (text.isBlank()) {
            return null
        }
        return try {
            // Any parse failure, or valid JSON that is not an object, yields null, so callers
            // treat a bad body like an empty one.
            Json.parseToJsonElement(text).jsonObject
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Returns null when the prefix is absent, where removePrefix would return the text unchanged;
     * callers use the null to skip or reject other uri kinds.
     */
    private fun String.stripUriPrefix(prefix: String): String? =
        if (startsWith(prefix)) removePrefix(prefix) else null

    private fun okResponse(json: JsonElement): HttpResponse2 =
        HttpResponse2(HttpStatusCode.OK, json.toString())

    /**
     * The fixed body has the same shape as the 400 error object.
     */
    private fun notFoundResponse(): HttpResponse2 = HttpResponse2(
        HttpStatusCode.NotFound,
        "{\"error\":{\"status\":404,\"message\":\"Not found (mock platforms)\"}}",
    )

    /**
     * Built with the JSON builder so the message text is escaped.
     */
    private fun badRequestResponse(message: String): HttpResponse2 = HttpResponse2(
        HttpStatusCode.BadRequest,
        buildJsonObject {
            put("error", buildJsonObject { put("status", 400); put("message", message) })
        }.toString(),
    )

    /**
     * These are the host names route dispatches on, split by which credential isAuthorized checks.
     */
    private companion object {
        private val API_HOSTS = setOf("api.spotify.com", "api.soundcloud.com")
        private val ACCOUNTS_HOSTS = setOf("accounts.spotify.com", "secure.soundcloud.com")
    }
}
