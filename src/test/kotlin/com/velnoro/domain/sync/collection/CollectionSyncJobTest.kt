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
