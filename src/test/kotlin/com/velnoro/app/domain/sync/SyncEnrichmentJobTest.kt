/*
 * Runs a sync of Spotify's Liked Songs in a full program graph whose HTTP calls go to a routing
 * mock. The mock answers the saved-tracks list, the album lookup, the oEmbed cover and a
 * track-enrichment endpoint. Tokens are stored and the auth manager reloaded before the sync. The
 * test then waits for the background enrichment to fill label, BPM, key and cover on the one
 * synced track.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.platform.spotify.api.SpotifyAuthManager
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

/** A completed sync of Spotify's Liked Songs fills album data, BPM/key and cover art of its tracks. */
class SyncEnrichmentJobTest {
    @TempDir
    lateinit var dir: File

    /**
     * One Content-Type header is shared by every JSON answer.
     */
    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    /**
     * album has no closing brace, so it can be embedded and extended. The track string closes it,
     * and the album endpoint appends a label before closing it.
     */
    private val album = """{"id":"4aawyAB9vmqN3uQ7FjRGTy","name":"Night","album_type":"album","total_tracks":1,"images":[],"release_date":"2019-05-03","release_date_precision":"day","artists":[{"id":"ar1","name":"Band"}],"external_urls":{},"href":"","type":"album","uri":"spotify:album:4aawyAB9vmqN3uQ7FjRGTy""""
    /**
     * The track's album is closed right after $album, then the track's own fields continue.
     */
    private val track = """{"id":"6rqhFgbbKwnb9MLmUQDhG6","name":"Night Bus","artists":[{"id":"ar1","name":"Band"}],"album":$album},"duration_ms":200000,"uri":"spotify:track:6rqhFgbbKwnb9MLmUQDhG6","is_local":false,"type":"track","external_urls":{},"href":"","disc_number":1,"track_number":1,"explicit":false}"""

    @Test
    fun `a completed sync enriches the tracks it brought in`() = runBlocking {
        ProgramGraph(dir) { request ->
            val url = request.url.toString()
            when {
                // Requests are routed by URL prefix or suffix, and anything else gets 404.
                url.startsWith("https://api.spotify.com/v1/me/tracks") ->
                    respond("""{"items":[{"added_at":"2024-01-01T00:00:00Z","track":$track}],"next":null,"total":1}""", headers = json)
                // This album answer adds the label Night Records.
                url.startsWith("https://api.spotify.com/v1/albums/") -> respond("""$album,"label":"Night Records"}""", headers = json)
                url.startsWith("https://open.spotify.com/oembed") -> respond("""{"thumbnail_url":"https://i.scdn.co/image/t1"}""", headers = json)
                // BPM 124.0 and key 8A come only from this endpoint.
                url.endsWith("/api/v1/track-enrichment") -> respond("""{"tangleId":"tg1","bpm":124.0,"key":"8A"}""", headers = json)
                else -> respond("{}", HttpStatusCode.NotFound, json)
            }
        }.use { graph ->
            graph.koin.get<PreferencesRepository>().apply {
                setSpotifyAccessToken("access")
                setSpotifyRefreshToken("refresh")
                // The access token expires an hour from now.
                setSpotifyExpiresAt(System.currentTimeMillis() + 3_600_000L)
            }
            // reloadState makes the auth manager read the tokens just stored.
            graph.koin.get<SpotifyAuthManager>().reloadState()
            val spotify = graph.koin.get<SourceRepository>().getOrCreateSpotify().getOrNull() ?: error("no Spotify source")

            // The returned event must be Completed, and its text is used as the failure message.
            val event = graph.koin.get<BackgroundSyncService>().withSyncBlocked(spotify) { "spotify-library" }
            assertIs<SyncEvent.Completed>(event, "$event")

            // The enrichment runs in the background after the sync.
            val tracks = graph.koin.get<TrackRepository>()
            // Polls every 100 ms for up to 10 s until the single track has a label, a BPM and a
            // cover. The result is null on timeout.
            val info = withTimeoutOrNull(10_000) {
                var enriched: EntangledTrack? = null
                while (enriched == null) {
                    // singleOrNull gives null while there are zero or several tracks, so the
                    // polling continues.
                    enriched = tracks.getAllTracksBySource(spotify).getOrNull()?.singleOrNull()
                        ?.takeIf { it.trackInfo.recordLabel != null && it.trackInfo.bpm != null && it.trackCover != null }
                    if (enriched == null) delay(100)
                }
                enriched
            }
            // On timeout, the message shows the tracks as stored.
            assertNotNull(info, "not enriched: ${tracks.getAllTracksBySource(spotify).getOrNull()}")
            assertEquals("Night Records", info.trackInfo.recordLabel)
            // 124.0 from the JSON is compared as a Float.
            assertEquals(124f, info.trackInfo.bpm)
            assertEquals("8A", info.trackInfo.key)
            // The cover must be a URL item holding the oEmbed thumbnail.
            assertEquals("https://i.scdn.co/image/t1", (info.trackCover as ImageItem.UrlItem).url)
        }
    }
}
