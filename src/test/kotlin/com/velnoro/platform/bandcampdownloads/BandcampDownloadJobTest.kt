/*
 * Checks Bandcamp purchase downloads end to end. The first test starts the program graph with
 * BandcampDownloadsModule, turns the feature on and signs in. It then starts background work and
 * polls the download client until this device's SyncLabel appears among the backend's devices. The
 * second test serves Bandcamp pages, the backend's job queue and a zip archive from one mock
 * handler. It connects and syncs the Bandcamp collection through commands, starts background work
 * and waits until one library track has both a Bandcamp source and a file source. Both waits poll
 * every 200 ms under a 30 second timeout.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.app.platform.features.DevOptionsFlagStore
import com.velnoro.app.runCommand
import com.velnoro.app.startBackground
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.music.platform.KtorTextClient
import com.velnoro.music.platform.TextFetcher
import com.velnoro.network.RetryPolicy
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import org.koin.dsl.module
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.di.BandcampDownloadsModule
import com.velnoro.stubs.backend.StandInBackend
import com.velnoro.stubs.backend.deviceStores
import com.velnoro.stubs.backend.signInOnDevice
import com.velnoro.stubs.backend.startProgramGraph
import com.velnoro.stubs.backend.stopProgramGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.PrintStream

/** Bandcamp purchase downloads: the worker the start sets going asks the backend (the stand-in) for this device's jobs. */
class BandcampDownloadJobTest {
    @TempDir
    lateinit var dir: File

    private val backend = StandInBackend()

    @AfterEach
    fun tearDown() {
        stopProgramGraph()
        backend.close()
    }

    @Test
    fun `once signed in with downloads on, the started worker reports this device for download jobs`() = runBlocking {
        // The start hands BandcampDownloadsModule in among its extras.
        val koin = startProgramGraph(File(dir, "library"), backend, deviceStores(), BandcampDownloadsModule.downloadsModule("desktop", false))
        // Turns purchase downloads on through the dev options override before sign-in and before
        // background work starts.
        koin.get<DevOptionsFlagStore>().setBandcampPurchaseDownloadsOverride(true)
        koin.signInOnDevice(backend, "fan@example.org", paid = false)

        startBackground(koin)

        val label = koin.get<SyncLabel>().label
        withTimeout(30_000) {
            // Polls the backend's device list until it holds this device's label; the timeout
            // turns a worker that never registers into a failure.
            while (koin.get<BandcampDownloadClient>().getDevices().none { it.deviceId == label }) delay(200)
        }
    }

    @Test
    fun `a downloaded purchase reaches the library as the file of its Bandcamp track`() = runBlocking {
        val json = headersOf(HttpHeaders.ContentType, "application/json")
        // queued flips to false when the job is claimed, so later job list calls return an empty
        // list and the job is handed out once.
        var queued = true
        val job = """{"id":"job1","deviceId":"d","release":{"saleItemId":"a1","type":"a","id":1,"title":"Album 1","artist":"Band"},
            "format":"wav","status":"claimed","downloadUrl":"https://bandcamp.com/download?payment_id=7"}"""
        // The page names a wav download for the album, matching the job's format.
        val page = """{"digital_items":[{"downloads":{"wav":{"url":"https://popplers5.bandcamp.com/download/album?id=1"}}}]}"""
        // A zip holding one 64-byte wav entry whose name carries band, album, track number and
        // title.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("Band - Album 1 - 01 Song 10.wav")); it.write(ByteArray(64)) }
        }.toByteArray()
        // The desktop binds Bandcamp's text fetcher to HttpURLConnection; AppModule2's Ktor one reads through the mock.
        val ktorFetcher = module { single<TextFetcher> { KtorTextClient(get(), RetryPolicy()) } }
        ProgramGraph(File(dir, "data"), ktorFetcher) { request ->
            val path = request.url.encodedPath
            when {
                // The profile page carries the fan id inside an HTML-escaped data-blob.
                request.url.toString() == "https://bandcamp.com/crate-digger" -> respond("""<div data-blob="{&quot;fan_id&quot;:4242}"></div>""")
                path.endsWith("/fancollection/1/search_items") -> respond(
                    """{"tralbums":[{"item_id":1,"band_id":9,"tralbum_id":1,"tralbum_type":"a","item_title":"Album 1","band_name":"Band"}]}""",
                    headers = json,
                )
                // The album lists a single track, id 10, which the downloaded file must join
                // instead of becoming a track of its own.
                path.endsWith("/mobile/26/tralbum_details") -> respond(
                    """{"id":1,"title":"Album 1","band":{"name":"Band","id":9},"tralbum_artist":"Band",
                        "tracks":[{"track_id":10,"title":"Song 10","band_name":"Band","duration":200.0,"track_num":1}]}""",
                    headers = json,
                )
                // The backend: a token for the download client, one job for this device, its claim.
                path == "/auth/anonymous" -> respond("""{"accessToken":"anon","expiresInSeconds":3600,"tier":"FREE"}""", headers = json)
                // Returns the job while queued is true, and an empty list after the claim.
                path == "/me/downloads" -> respond("""{"jobs":[${if (queued) job else ""}]}""", headers = json)
                // Claiming returns the job and takes it off the queue.
                path == "/me/downloads/job1/claim" -> respond(job.also { queued = false }, headers = json)
                // Any other backend call under /me/ gets an empty object, so unrelated requests
                // succeed.
                path.startsWith("/me/") -> respond("{}", headers = json)
                // Bandcamp: the download page, the archive's preparation, the archive.
                path == "/download" -> respond("""<div id="pagedata" data-blob="${page.replace("\"", "&quot;")}"></div>""")
                // The preparation answer points at the archive URL served in the next branch.
                path == "/statdownload/album" -> respond("""{"result":"ok","download_url":"https://popplers5.bandcamp.com/album1.zip"}""")
                path == "/album1.zip" -> respond(zip)
                else -> respond("", HttpStatusCode.NotFound)
            }
        }.use { graph ->
            val koin = graph.koin
            // Connects the Bandcamp account by its profile name, then syncs the collection so the
            // album's track is in the library before any download.
            assertEquals(0, runCommand(koin, listOf("platform-connect", "bandcamp", "crate-digger"), PrintStream(ByteArrayOutputStream()), System.err))
            assertEquals(0, runCommand(koin, listOf("platform-sync", "bandcamp"), PrintStream(ByteArrayOutputStream()), System.err))
            // Downloads land in a folder inside the temp dir.
            koin.get<PathSetting>().setValue(File(dir, "downloads").path)
            koin.get<DevOptionsFlagStore>().setBandcampPurchaseDownloadsOverride(true)
            // Sign-in comes after the sync and before startBackground, so the worker starts with a
            // signed-in session.
            koin.get<AuthStateService>().onSignedIn("u1", "fan@example.org", "token", "refresh")

            startBackground(koin)

            val tracks = koin.get<TrackRepository>()
            suspend fun library() = tracks.getAllTracks(FilterGroup(emptyList(), LogicalOperator.AND)).getOrNull().orEmpty()
            withTimeout(30_000) {
                // Waits for one track holding both a File source and a Bandcamp source, which
                // shows the download was attached to the synced track.
                while (library().none { track -> track.sources2.any { it.source is Source.File } && track.sources2.any { it.source is Source.Bandcamp } }) delay(200)
            }
            // Exactly one track in the library, so the file merged into the Bandcamp track.
            assertEquals(1, library().size, "the downloaded file is no track of its own")
        }
    }
}
