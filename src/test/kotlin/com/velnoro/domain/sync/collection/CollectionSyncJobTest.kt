package com.velnoro.domain.sync.collection

import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.stubs.backend.StandInBackend
import com.velnoro.stubs.backend.deviceStores
import com.velnoro.stubs.backend.signInOnDevice
import com.velnoro.stubs.backend.startProgramGraph
import com.velnoro.stubs.backend.stopProgramGraph
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.importer.platform.spotifycsv.SpotifyCsvImporter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.p3.api.auth.UserTier

class CollectionSyncJobTest {
    @TempDir
    lateinit var dir: File

    private val backend = StandInBackend()

    @AfterEach
    fun tearDown() {
        stopProgramGraph()
        backend.close()
    }

    /** Starts one device on its own library file and settings, signed in to [email], collection sync on. */
    private fun device(name: String, email: String, paid: Boolean = true): Koin {
        stopProgramGraph()
        val koin = startProgramGraph(File(dir, name), backend, deviceStores())
        runBlocking { koin.signInOnDevice(backend, email, paid) }
        koin.get<PreferencesRepository>().setCollectionSyncEnabled(true)
        return koin
    }

    private fun playlist(id: String, name: String) = Tag(
        source = TagSource.Active(Source.Tangle(0L), id),
        name = name,
        type = TagType.Playlist,
        comments = null,
        platformListKind = PlatformListKinds.tanglePlaylist,
    )

    @Test
    fun `a playlist made on one device is pushed and pulled into the library of a second device`() = runBlocking {
        val first = device("laptop", "cy@example.org")
        first.get<TrackRepository>().createTag(playlist("late-set-0001", "Late Set"))
        assertNotNull(first.get<CollectionSyncDriver>().pullToRefresh(), "the first device's sync failed")

        val second = device("desktop", "cy@example.org")
        assertNull(second.get<TrackRepository>().getTag("late-set-0001", Source.Tangle(0L)))
        assertNotNull(second.get<CollectionSyncDriver>().pullToRefresh(), "the second device's sync failed")
        assertEquals("Late Set", second.get<TrackRepository>().getTag("late-set-0001", Source.Tangle(0L))?.name)
    }

    @Test
    fun `a library imported before sign-in reaches a second device with its lists, and both devices count as synced`() = runBlocking {
        stopProgramGraph()
        val first = startProgramGraph(File(dir, "laptop"), backend, deviceStores())
        val file = File(dir, "export.csv").apply {
            writeText("Track name,Artist name,Album,Playlist name,Type,ISRC,Spotify - id\n" +
                "Knights of Cydonia,Muse,Black Holes,Road Trip,Playlist,,4ZtFanR9U6ndgddUvNcjcG\n" +
                "Teardrop,Massive Attack,Mezzanine,Night Drive,Playlist,,67Hna13dNDkZvBpTXRIaOJ\n")
        }
        val csv = first.get<SourceRepository>().createSpotifyCsv("Spotify export", file.path).getOrNull()!!
        first.get<SpotifyCsvImporter>().importFlow(csv, file.path).toList()
        first.signInOnDevice(backend, "dee@example.org", paid = true)
        first.get<CollectionSyncOrchestrator>().settle()
        assertTrue(first.get<CollectionSyncOrchestrator>().isSynced())

        val second = device("desktop", "dee@example.org")
        second.get<CollectionSyncOrchestrator>().settle()
        val repository = second.get<TrackRepository>()
        val lists = repository.getAllTags().getOrNull().orEmpty().filter { it.source.source.type == SourceType.SpotifyCsv }
        assertEquals(setOf("Road Trip", "Night Drive"), lists.map { it.name }.toSet())
        assertEquals(listOf(1, 1), lists.map { repository.getAllTracksByTag(it).first().size })
        assertTrue(second.get<CollectionSyncOrchestrator>().isSynced())
    }

    @Test
    fun `a free account is kept out of collection sync`() = runBlocking {
        val koin = device("laptop", "free@example.org", paid = false)
        val driver = koin.get<CollectionSyncDriver>()
        assertFalse(driver.canSync())
        assertNull(driver.pullToRefresh())
    }

    @Test
    fun `an account the server no longer counts as paid is refused and its tier falls back to free`() = runBlocking {
        val koin = device("laptop", "lapsed@example.org")
        val driver = koin.get<CollectionSyncDriver>()
        assertTrue(driver.canSync())
        val userId = (koin.get<AuthStateService>().state.value as AuthState.SignedIn).userId
        backend.store.setPaid(userId, paid = false)

        koin.get<TrackRepository>().createTag(playlist("after-lapse-01", "After Lapse"))
        driver.pullToRefresh()
        assertEquals(UserTier.FREE, koin.get<EntitlementManager>().tier.value)
        assertFalse(driver.canSync())
    }
}
