/*
 * Builds Subsonic REST URLs and sends GET requests through a shared Ktor client, turning JSON
 * answers into typed results. Each authenticated method goes through call, which checks the HTTP
 * status, unwraps the subsonic-response object and rejects any status other than ok; decode then
 * maps that inner object with the given deserializer. buildUrl appends the rest/<method>.view
 * path, then the auth parameters, the fixed v, c and f parameters, and the method's own
 * parameters, in that order. fetchServerInfo and fetchCover skip call so they can return null
 * instead of throwing, and streamUrl only builds a URL without sending anything.
 */
package com.velnoro.p3.platform.subsonic

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.isSuccess
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Client of the Subsonic REST API (`/rest/<method>.view`, JSON answers) as spoken by Subsonic,
 * OpenSubsonic servers, Funkwhale and Bandcamp's Subsonic endpoint.
 *
 * Every call throws [SubsonicException] when the server answers with a non-2xx status or a
 * `failed` response; network failures propagate as they are.
 */
class SubsonicClient(
    private val client: HttpClient,
    private val json: Json,
) {
    /**
     * Unauthenticated ping. Any `subsonic-response`, even a failed one, identifies a Subsonic
     * server; null when the host answered with something else.
     */
    suspend fun fetchServerInfo(serverUrl: String): SubsonicServerInfo? {
        // No auth is passed, so the query holds only v, c and f.
        val response = client.get(buildUrl(serverUrl, "ping", auth = null, emptyMap()))
        // A body that cannot be read, is not JSON or is not an object gives null rather than an
        // exception; the HTTP status is not checked, so a non-2xx answer that still carries a
        // subsonic-response yields server info.
        val body = runCatching { json.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrNull()
        // The safe cast also rejects a subsonic-response that is an array or primitive.
        val root = body?.get(RESPONSE_KEY) as? JsonObject ?: return null
        return root.toServerInfo()
    }

    /** Throws unless [auth] signs in on [serverUrl]. */
    suspend fun checkAuth(serverUrl: String, auth: SubsonicAuth) {
        // The answer is discarded; a failed sign-in surfaces as the exception call throws, such as
        // ErrorResponseException with isAuthError true for codes 40–44.
        call(serverUrl, "ping", auth)
    }

    /** The OpenSubsonic extensions the server advertises. */
    suspend fun getExtensions(serverUrl: String, auth: SubsonicAuth): List<SubsonicExtension> =
        decode(call(serverUrl, "getOpenSubsonicExtensions", auth), SubsonicExtensionsResponse.serializer())
            .openSubsonicExtensions

    /** Every album of the library, read page by page. */
    suspend fun getAlbumSummaries(serverUrl: String, auth: SubsonicAuth): List<SubsonicAlbumSummary> {
        // Pages are requested until one comes back shorter than PAGE_SIZE. For example, 1,200
        // albums take pages of 500, 500 and 200 at offsets 0, 500 and 1000. Exactly 1,000 albums
        // need a third request that returns an empty page.
        val albums = mutableListOf<SubsonicAlbumSummary>()
        var offset = 0
        while (true) {
            val page = decode(
                call(
                    serverUrl,
                    "getAlbumList2",
                    auth,
                    mapOf("type" to "alphabeticalByName", "size" to "$PAGE_SIZE", "offset" to "$offset"),
                ),
                SubsonicAlbumListResponse.serializer(),
            ).albumList2?.album.orEmpty()
            // A missing albumList2 or album field counts as an empty page, which ends the loop.
            albums += page
            if (page.size < PAGE_SIZE) return albums
            // Here page.size always equals PAGE_SIZE, since shorter pages returned above.
            offset += page.size
        }
    }

    /**
     * A missing playlists wrapper gives an empty list rather than an error.
     */
    suspend fun fetchPlaylists(serverUrl: String, auth: SubsonicAuth): List<SubsonicPlaylistSummary> =
        decode(call(serverUrl, "getPlaylists", auth), SubsonicPlaylistsResponse.serializer())
            .playlists?.playlist.orEmpty()

    /**
     * Unlike the list calls, a missing object here throws UnexpectedResponseException.
     */
    suspend fun fetchPlaylist(serverUrl: String, auth: SubsonicAuth, playlistId: String): SubsonicPlaylist =
        decode(call(serverUrl, "getPlaylist", auth, mapOf("id" to playlistId)), SubsonicPlaylistResponse.serializer())
            .playlist ?: throw SubsonicException.UnexpectedResponseException("No playlist $playlistId in the answer")

    suspend fun fetchAlbum(serverUrl: String, auth: SubsonicAuth, albumId: String): SubsonicAlbum =
        decode(call(serverUrl, "getAlbum", auth, mapOf("id" to albumId)), SubsonicAlbumResponse.serializer())
            .album ?: throw SubsonicException.UnexpectedResponseException("No album $albumId in the answer")

    /** Songs matching [query] (`search3`, songs only). */
    suspend fun searchSongs(serverUrl: String, auth: SubsonicAuth, query: String, count: Int): List<SubsonicSong> =
        decode(
            call(
                serverUrl,
                "search3",
                auth,
                mapOf("query" to query, "songCount" to "$count", "albumCount" to "0", "artistCount" to "0"),
            ),
            SubsonicSearchResponse.serializer(),
        ).searchResult3?.song.orEmpty()

    /**
     * The signed URL that streams [songId]; [preferOriginal] asks for the original file rather
     * than a transcode.
     */
    fun streamUrl(serverUrl: String, auth: SubsonicAuth, songId: String, preferOriginal: Boolean): String {
        // format=raw is added only when preferOriginal is true.
        val params = if (preferOriginal) mapOf("id" to songId, "format" to "raw") else mapOf("id" to songId)
        // The returned URL embeds the same auth parameters as an API request.
        return buildUrl(serverUrl, "stream", auth, params)
    }

    /** Scrobbles [songId]: a finished play when [submission], else a now-playing notice. */
    suspend fun reportPlay(serverUrl: String, auth: SubsonicAuth, songId: String, submission: Boolean) {
        // submission is sent as the text true or false.
        call(serverUrl, "scrobble", auth, mapOf("id" to songId, "submission" to "$submission"))
    }

    /** Cover art bytes, or null when the server has none. */
    suspend fun fetchCover(serverUrl: String, auth: SubsonicAuth, coverId: String): ByteArray? {
        // Does not go through call, so a failed status or an error document gives null instead of
        // throwing.
        val response = client.get(buildUrl(serverUrl, "getCoverArt", auth, mapOf("id" to coverId)))
        if (!response.status.isSuccess()) return null
        // An error is answered as a JSON document instead of an image.
        if (response.headers["Content-Type"]?.contains("json") == true) return null
        // An empty body also gives null.
        return response.readRawBytes().takeIf { it.isNotEmpty() }
    }

    private suspend fun call(
        serverUrl: String,
        method: String,
        auth: SubsonicAuth,
        params: Map<String, String> = emptyMap(),
    ): JsonObject {
        val response: HttpResponse = client.get(buildUrl(serverUrl, method, auth, params))
        // The status is checked before parsing, so the body of a non-2xx answer is never read.
        if (!response.status.isSuccess()) throw SubsonicException.HttpStatusException(response.status.value)
        // A body that is not JSON, is not an object, or has no object under subsonic-response all
        // end as UnexpectedResponseException.
        val root = runCatching { json.parseToJsonElement(response.bodyAsText()).jsonObject[RESPONSE_KEY]?.jsonObject }
            .getOrNull() ?: throw SubsonicException.UnexpectedResponseException("Not a Subsonic response from $method")
        // A missing or non-text status counts as failed too.
        if (root["status"]?.jsonPrimitive?.contentOrNull != "ok") {
            val error = root["error"] as? JsonObject
            // A missing error object or a code that is not an integer gives code 0.
            throw SubsonicException.ErrorResponseException(
                code = error?.get("code")?.jsonPrimitive?.intOrNull ?: 0,
                message = error?.get("message")?.jsonPrimitive?.contentOrNull,
            )
        }
        // The inner object is returned, so the response models see fields such as albumList2 at
        // their top level.
        return root
    }

    /**
     * Decoding failures propagate as the Json instance throws them, not as SubsonicException.
     */
    private fun <T> decode(root: JsonObject, deserializer: DeserializationStrategy<T>): T =
        json.decodeFromJsonElement(deserializer, root)

    /**
     * Trailing slashes are removed before the segments are appended, so a base URL with or without
     * one builds the same path.
     */
    private fun buildUrl(serverUrl: String, method: String, auth: SubsonicAuth?, params: Map<String, String>): String =
        URLBuilder(serverUrl.trimEnd('/')).apply {
            appendPathSegments("rest", "$method.view")
            // Auth parameters come first; a null auth adds none.
            auth?.queryParameters()?.forEach { (key, value) -> parameters.append(key, value) }
            parameters.append("v", API_VERSION)
            parameters.append("c", CLIENT_NAME)
            // f=json asks for the JSON answers that call and fetchServerInfo parse.
            parameters.append("f", "json")
            // parameters.append adds rather than replaces, so a key that repeats a fixed one is
            // sent twice.
            params.forEach { (key, value) -> parameters.append(key, value) }
        }.buildString()

    private fun JsonObject.toServerInfo() = SubsonicServerInfo(
        version = this["version"]?.jsonPrimitive?.contentOrNull,
        type = this["type"]?.jsonPrimitive?.contentOrNull,
        serverVersion = this["serverVersion"]?.jsonPrimitive?.contentOrNull,
        openSubsonic = this["openSubsonic"]?.jsonPrimitive?.booleanOrNull == true,
    )

    private companion object {
        const val RESPONSE_KEY = "subsonic-response"
        const val API_VERSION = "1.16.1"
        const val CLIENT_NAME = "tangle"
        // Both the page size requested from getAlbumList2 and the threshold that ends paging.
        const val PAGE_SIZE = 500
    }
}
