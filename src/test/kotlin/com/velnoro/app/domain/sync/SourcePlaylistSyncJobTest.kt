/*
 * Runs the playlist sync against an OpenSubsonic server answered by a Ktor MockEngine, with a
 * StandInBackend behind the program graph. start() builds the graph with a SubsonicClient over
 * that engine, creates the source and saves an account holding a salted token. sync() collects all
 * events of one sync, and playlist() reads back the stored song order of playlist pl1. Between
 * syncs the tests change songs or refuseSignIn to alter the server's answers, then check what the
 * library keeps.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.review.IgnoredSyncChange
import com.velnoro.domain.sync.review.SyncChangeKind
import com.velnoro.domain.sync.review.SyncChangeSide
import com.velnoro.domain.sync.review.SyncReviewCoordinator
import com.velnoro.music.platform.opensubsonic.OpenSubsonicAccount
import com.velnoro.music.platform.opensubsonic.OpenSubsonicAccountStore
import com.velnoro.music.platform.opensubsonic.OpenSubsonicProfile
import com.velnoro.p3.di.httpClientQualifier
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.p3.platform.subsonic.SubsonicClient
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.stubs.backend.StandInBackend
import com.velnoro.stubs.backend.deviceStores
import com.velnoro.stubs.backend.startProgramGraph
import com.velnoro.stubs.backend.stopProgramGraph
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import org.koin.dsl.module
import java.io.File
import kotlin.test.assertEquals

/** The playlist sync with connected sources, through an OpenSubsonic music server (the simplest connected source: its client takes any HttpClient). */
class SourcePlaylistSyncJobTest {
    @TempDir
    lateinit var dir: File

    private val backend = StandInBackend()
    private val serverUrl = "https://music.example.org"

    /** The server's one playlist, as song ids; the test changes it between syncs. */
    private var songs = listOf("s1", "s2")
    /**
     * While true, every request gets a failed response with error code 40, whatever its path.
     */
    private var refuseSignIn = false

    /**
     * Requests are routed by the end of the path. Any other call gets a bare ok response.
     */
    private val server = HttpClient(
        MockEngine { request ->
            val body = when {
                refuseSignIn -> """{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":40,"message":"Wrong username or password"}}}"""
                // songCount follows songs, so the listing reflects each change the test makes.
                request.url.encodedPath.endsWith("/getPlaylists.view") ->
                    """{"subsonic-response":{"status":"ok","version":"1.16.1","playlists":{"playlist":[{"id":"pl1","name":"Night Bus","songCount":${songs.size}}]}}}"""
                // Entries are built from songs in their current order. For s1 and s2 the array
                // holds s1 then s2, titled Song s1 and Song s2.
                request.url.encodedPath.endsWith("/getPlaylist.view") ->
                    """{"subsonic-response":{"status":"ok","version":"1.16.1","playlist":{"id":"pl1","name":"Night Bus","entry":[""" +
                        songs.joinToString(",") { """{"id":"$it","title":"Song $it","artist":"Band","duration":200}""" } + "]}}}"
                else -> """{"subsonic-response":{"status":"ok","version":"1.16.1"}}"""
            }
            // Every answer is HTTP 200 with JSON, so a failure shows only in the body's status.
            respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
        },
    )

    @AfterEach
    fun tearDown() {
        stopProgramGraph()
        backend.close()
    }

    private fun start(): Pair<Koin, Source> {
        // The extra module puts in a SubsonicClient over the engine above, and the library lives
        // in the temp folder.
        val koin = startProgramGraph(
            File(dir, "library"), backend, deviceStores(),
            module { single { SubsonicClient(server, get()) } },
        )
        // If source creation fails, the test ends with an error.
        val source = runBlocking { koin.get<SourceRepository>().createOpenSubsonic("alice", serverUrl) }.getOrNull()
            ?: error("no OpenSubsonic source")
        // A fixed user, password and salt give the same token on every run. That token and salt go
        // into the account saved next.
        val auth = SubsonicCredentials.create("alice", "sesame", "c19b2d")
        koin.get<OpenSubsonicAccountStore>().saveAccount(
            OpenSubsonicAccount(serverUrl, "alice", OpenSubsonicProfile.PersonalServer(), salt = auth.salt, token = auth.token),
        )
        return koin to source
    }

    /**
     * toList collects until the event flow completes, so each call runs one whole sync.
     */
    private suspend fun Koin.sync(source: Source): List<SyncEvent> = get<TagSnapshotRepository>().syncEvents(source).toList()

    private suspend fun Koin.playlist(source: Source): List<String> {
        val tag = get<TrackRepository>().getTag("pl1", source) ?: error("Night Bus was not imported")
        // Positions are sorted and mapped to the server's song ids, giving the order in which the
        // library holds the playlist.
        return get<TrackRepository>().getPlaylistPositionsForTag(tag).sortedBy { it.position }.map { it.idAtSource }
    }

    @Test
    fun `a server playlist is synced into the library and a held removal waits until accepted`() = runBlocking {
        val (koin, source) = start()
        koin.sync(source)
        assertEquals(listOf("s1", "s2"), koin.playlist(source))

        // The server drops s2 and adds s3; the user holds the removal of s2 for review.
        songs = listOf("s1", "s3")
        // The held change is matched by source type, playlist pl1, the platform side, the removal
        // kind and song s2.
        val held = IgnoredSyncChange(SourceType.OpenSubsonic, "pl1", SyncChangeSide.Platform, SyncChangeKind.Remove, "s2")
        koin.get<SyncReviewCoordinator>().addIgnored(listOf(held))
        koin.sync(source)
        // s3 is added but s2 stays because its removal is held. Both lists are sorted because the
        // place of the kept s2 isn't checked.
        assertEquals(listOf("s1", "s2", "s3").sorted(), koin.playlist(source).sorted())

        // Held, it stays at the next sync too; accepted again, the next sync applies it.
        koin.sync(source)
        assertEquals(listOf("s1", "s2", "s3").sorted(), koin.playlist(source).sorted())
        // Removing the ignore entry by its id lets the next sync apply the removal.
        koin.get<SyncReviewCoordinator>().removeIgnored(listOf(held.id))
        koin.sync(source)
        // Once accepted, the order matches the server exactly.
        assertEquals(listOf("s1", "s3"), koin.playlist(source))
    }

    @Test
    fun `a reorder and an insert made on the server land in the library in the server's order`() = runBlocking {
        val (koin, source) = start()
        // songs is set before the first sync, so the first import has three songs. The second list
        // moves s3 to the front and inserts s4.
        songs = listOf("s1", "s2", "s3")
        koin.sync(source)
        songs = listOf("s3", "s1", "s4", "s2")
        koin.sync(source)
        // The lists are compared unsorted, so the order must match as well.
        assertEquals(songs, koin.playlist(source))
    }

    @Test
    fun `a server that refuses the sign-in marks the source for reconnect`() = runBlocking {
        val (koin, source) = start()
        // The refusal is switched on after start(), so only the sync meets it.
        refuseSignIn = true
        val events = koin.sync(source)
        // The collected events are shown in the message if the status doesn't match.
        assertEquals(SourceStatus.Unauthorised, koin.get<SourceRepository>().get(source.id)?.status, "events: $events")
    }

    @Test
    fun `a Spotify grant revoked at Spotify marks the Spotify source for reconnect`() = runBlocking {
        // This token endpoint refuses every call with invalid_grant. The assert inside it checks
        // that each call goes to /api/token.
        val spotifyTokenEndpoint = HttpClient(
            MockEngine { request ->
                assertEquals("/api/token", request.url.encodedPath)
                respond("""{"error":"invalid_grant","error_description":"Refresh token revoked"}""", HttpStatusCode.BadRequest, headersOf(HttpHeaders.ContentType, "application/json"))
            },
        )
        // This graph replaces the HTTP client bound to httpClientQualifier with the token endpoint
        // and keeps the default Subsonic client.
        val koin = startProgramGraph(
            File(dir, "library"), backend, deviceStores(),
            module { single(httpClientQualifier) { spotifyTokenEndpoint } },
        )
        val spotify = koin.get<SourceRepository>().getOrCreateSpotify().getOrNull() ?: error("no Spotify source")
        // A stored refresh token gives the reconnect check a grant to try.
        koin.get<PreferencesRepository>().setSpotifyRefreshToken("refresh-1")

        // The invalid_grant answer from the endpoint above is what leaves the Spotify source
        // Unauthorised.
        koin.get<ReconnectCoordinator>().reconnectIfRevoked(SourceType.Spotify)
        assertEquals(SourceStatus.Unauthorised, koin.get<SourceRepository>().get(spotify.id)?.status)
    }
}
