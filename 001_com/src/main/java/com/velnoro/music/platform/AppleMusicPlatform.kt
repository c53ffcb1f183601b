package com.velnoro.music.platform

import com.velnoro.network.NetworkClient
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Apple music api for the library. */
public class AppleMusicPlatform(
  httpClient: NetworkClient,
) {
  private val retrier: PlatformMusicRetrier = PlatformMusicRetrier()
  private val client: NetworkClient = httpClient

  private val json: Json = Json {
    coerceInputValues = true
  }

  /** Adds [songIds] to the Apple Music library, in chunks of 25 distinct ids. */
  private suspend fun addSongsToLibrary(songIds: List<String>) {
    withUserTokens { developerToken, userToken ->
      if (songIds.isEmpty()) return@withUserTokens

      // Duplicates are dropped before chunking, so 60 ids with 10 repeats become 50 distinct ids
      // and are sent as two requests of 25.
      val chunks = songIds.distinct().chunked(25)

      for (chunk in chunks) {
        val response = retrier.withRateLimit {
          client.fetchWithRetry("https://api.music.apple.com/v1/me/library") {
            method = HttpMethod.Post
            applyUserHeaders(developerToken, userToken, this)
            // The chunk's ids travel as one comma-separated query parameter, not in the body.
            parameter("ids[songs]", chunk.joinToString(","))
          }
        }
        // A failing chunk throws at once, so chunks already sent stay in the library and later
        // chunks are never sent.
        if (!response.status.isSuccess()) {
          throw Exception("Failed to add songs to Apple Music library: ${response.status}")
        }
      }
    }
  }

  /** Adds songs to a playlist (one batch). */
  private suspend fun addTracksToPlaylist(songIds: List<String>, playlistId: String) {
    withUserTokens { developerToken, userToken ->
      if (songIds.isEmpty()) return@withUserTokens

      // All ids go in one body, with no chunking or duplicate removal.
      val playlistJson = buildJsonObject {
        put("data", buildJsonArray {
          songIds.forEach { id ->
            add(buildJsonObject {
              put("id", id)
              put("type", "songs")
            })
          }
        })
      }

      val response = retrier.withRateLimit {
        // The playlist id is percent-encoded so it stays within one path segment.
        client.fetchWithRetry(
            "https://api.music.apple.com/v1/me/library/playlists/${playlistId.encodeURLParameter()}/tracks",
        ) {
          method = HttpMethod.Post
          applyUserHeaders(developerToken, userToken, this)
          setBody(json.encodeToString(JsonObject.serializer(), playlistJson))
        }
      }

      if (!response.status.isSuccess()) {
        throw Exception("Failed to add tracks to Apple Music playlist: ${response.status}")
      }
    }
  }

}
