package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val TRACKS_URL = "$BASE_URL/tracks"
private const val PLAYLISTS_URL = "$BASE_URL/playlists"

class SoundcloudSource(suspendHttpClient: HttpClient,
                   logger: PlatformLogger) : BaseMusicSource(
    musicSourceType = MusicSourceType.SOUNDCLOUD,
    suspendHttpClient = suspendHttpClient,
    logger = logger) {

    /**
     * Poll track status until FullyResolved or timeout.
     */
    suspend fun monitorTrackStatusUntilComplete(
        web: PlatformWebContext,
        identifier: String,
        source: String,
        authState: AuthState.Authenticated): Boolean {

        // Track statuses that we deem good enough to include in the playlist.
        val acceptableStatusSet = setOf("ResolvedByOtherSources", "Resolved", "FullyResolved")

        // Polls at most 15 times with a 2000 ms pause after each unfinished status, so up to about
        // 30 s of waiting plus request time.
        for (attempt in 1..15) {
            // A null status from a failed, unparseable, 404 or rate-limited request counts as
            // unfinished, so polling continues.
            val status = getTrackResolutionStatus(web, identifier, source, authState)
            logger.info("Monitor", "Attempt $attempt for track $identifier, Status: $status")
            when {
                status in acceptableStatusSet -> return true
                status == "Failed" -> return false
                else -> delay(2000)
            }
        }
        // A timeout returns false, the same as a "Failed" status, so callers cannot tell the two
        // apart.
        return false
    }

    /**
     * Get track resolution status from SoundCloud SRS endpoint.
     */
    suspend fun getTrackResolutionStatus(
        web: PlatformWebContext,
        identifier: String,
        source: String,
        authState: AuthState.Authenticated): String? {
        val encodedIdentifier = encodeForSrsQuery(identifier)
        val url = "$SRS_BASE_URL/v1/tracks?q=$encodedIdentifier&source=$source&limit=1"
        return try {
            val response: String = apiClient.getWithAuth(web, url, authState.accessToken)
            // A body that is not a JSON object yields null instead of throwing.
            val json = runCatching { apiClient.json.parseToJsonElement(response).jsonObject }.getOrNull()
                ?: return null
            // Only the first collection entry is read; an empty or missing collection, or a
            // missing status, yields null.
            json["collection"]?.jsonArray?.firstOrNull()
                ?.jsonObject?.get("status")?.jsonPrimitive?.contentOrNull
        } catch (e: ApiException.NotFound) {
            logger.error("Monitor", "404 Error: URL $url not found", e)
            null
        } catch (e: ApiException.RateLimited) {
            logger.error("Monitor", "429 Rate Limited: will retry next attempt", e)
            null
        } catch (e: CancellationException) {
            // Never swallow structured-concurrency cancellation.
            throw e
        } catch (e: Exception) {
            logger.error("Monitor", "Error fetching status from $url", e)
            null
        }
    }

    suspend fun searchForTrack(
        web: PlatformWebContext,
        trackName: String,
        artistName: String,
        authState: AuthState.Authenticated): SoundcloudTrack? {

        val encodedQuery = encodeForSrsQuery("$trackName $artistName")
        val searchUrl = "$TRACKS_URL?q=$encodedQuery&limit=1"

        return try {
            val response: String = apiClient.getWithAuth(web, searchUrl, authState.accessToken)
            val parsed = apiClient.json.decodeFromString<SoundcloudSearchResponse>(response)
            parsed.collection.firstOrNull()
        } catch (e: ApiException.NotFound) {
            logger.error("SoundcloudApi", "Track not found: $searchUrl", e)
            null
        } catch (e: ApiException.RateLimited) {
            logger.error("SoundcloudApi", "429 Rate Limited: $searchUrl — ${e.message}", e)
            throw e
        } catch (e: CancellationException) {
            // Never swallow structured-concurrency cancellation.
            throw e
        } catch (e: Exception) {
            logger.error("SoundcloudApi", "Error searching for track: ${e.message}", e)
            null
        }
    }

    override suspend fun addTracksToPlaylist(
        web: PlatformWebContext,
        authState: AuthState.Authenticated,
        playlistId: String,
        tracks: List<SoundcloudTrack>): Boolean {
        // An empty list succeeds without any network call.
        if (tracks.isEmpty()) return true

        // Verify playlist belongs to user
        val userPlaylists = getUserPlaylists(web, authState)
        // Refuses to write to a playlist not in the user's own list.
        if (userPlaylists.none { it.id == playlistId }) return false

        // Only the first 100 tracks are sent, all in one comma-joined string under a single "id".
        // For example, ids 1 and 2 give "soundcloud:tracks:1,soundcloud:tracks:2".
        val trackIds = tracks.take(100).joinToString(",") { "soundcloud:tracks:${it.id}" }
        val addTracksUrl = "$PLAYLISTS_URL/$playlistId"
        val body = buildJsonObject {
            putJsonObject("playlist") {
                put("tracks", buildJsonArray {
                    addJsonObject {
                        put("id", trackIds)
                    }
                })
            }
        }

        return try {
            val statusCode = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                apiClient.executeWithRetry(
                    url = addTracksUrl,
                    accessToken = authState.accessToken,
                    method = HttpMethod.Put,
                    body = body)
            }
            statusCode.isSuccess()
        } catch (e: Exception) {
            logger.error("SoundcloudApi", "Error adding tracks to playlist $playlistId: ${e.message}", e)
            false
        }
    }

    suspend fun createPlaylistSuspend(
        web: PlatformWebContext,
        title: String,
        isPublic: Boolean,
        trackIds: List<Long>,
        authState: AuthState.Authenticated): SoundcloudPlaylist? {

        val accessToken = authState.accessToken
        val url = "https://api.soundcloud.com/playlists"

        return try {
            val body = buildJsonObject {
                putJsonObject("playlist") {
                    put("title", title)
                    put("sharing", if (isPublic) "public" else "private")
                    putJsonArray("tracks") {
                        trackIds.forEach { id ->
                            addJsonObject {
                                // Each id becomes its own URN object; for example, 42 becomes
                                // "soundcloud:tracks:42".
                                put("urn", "soundcloud:tracks:$id")
                            }
                        }
                    }
                }
            }

            apiClient.fetchWithRetry<SoundcloudPlaylist?>(url) {
                method = HttpMethod.Post
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        } catch (e: Exception) {
            // This runs before logging, so anything it rethrows is neither logged here nor turned
            // into null.
            e.rethrowFailure()
            logger.error("SoundcloudApi", "Error creating playlist: ${e.message}", e)
            null
        }
    }
}
