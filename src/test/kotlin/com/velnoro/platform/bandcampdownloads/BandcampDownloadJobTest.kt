package com.velnoro.platform.bandcampdownloads

import com.velnoro.app.platform.features.DevOptionsFlagStore
import com.velnoro.app.startBackground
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

/** J16's downloads: the worker the start sets going asks the backend (the stand-in) for this device's jobs. */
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
        koin.get<DevOptionsFlagStore>().setBandcampPurchaseDownloadsOverride(true)
        koin.signInOnDevice(backend, "fan@example.org", paid = false)

        startBackground(koin)

        val label = koin.get<SyncLabel>().label
        withTimeout(30_000) {
            while (koin.get<BandcampDownloadClient>().getDevices().none { it.deviceId == label }) delay(200)
        }
    }
}
