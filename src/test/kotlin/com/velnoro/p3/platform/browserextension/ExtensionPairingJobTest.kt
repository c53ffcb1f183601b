/*
 * Uses a StandInBackend and one signed-in account. That account reports a desktop device and a
 * browser-extension device through BandcampDownloadClient. BrowserExtensionClient, built on the
 * same tokens and that device client, must list only the extension. It then fetches a connect URL
 * whose fragment carries a pairing code and approves the code twice. The first approval succeeds
 * and the second is refused.
 */
package com.velnoro.p3.platform.browserextension

import com.velnoro.platform.bandcampdownloads.BandcampDownloadClient
import com.velnoro.platform.bandcampdownloads.DeviceCapabilitiesDto
import com.velnoro.platform.bandcampdownloads.ReportDeviceRequest
import com.velnoro.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ExtensionPairingJobTest {
    private val backend = StandInBackend()

    @AfterTest
    fun tearDown() = backend.close()

    @Test
    fun `pairing hands out a code that approves once, and only extensions are listed`() = runBlocking {
        val tokens = backend.signIn("ne@example.org").tokens
        val devices = BandcampDownloadClient(backend.http, backend.environment, tokens)
        val extensions = BrowserExtensionClient(backend.http, backend.environment, tokens, devices)
        devices.reportDevice("desk", ReportDeviceRequest("Desk", "desktop", DeviceCapabilitiesDto(downloads = true)))
        devices.reportDevice("ext-1", ReportDeviceRequest("Firefox", "browser-extension", DeviceCapabilitiesDto()))
        // Only the device reported with type browser-extension is listed; the desktop is left out.
        assertEquals(listOf("ext-1"), extensions.fetchExtensionDevices().map { it.deviceId })

        val connectUrl = extensions.fetchConnectUrl()
        assertTrue(connectUrl.startsWith("${backend.url}/connect-extension#code="))
        // The code is everything after #code= in the URL's fragment.
        val code = connectUrl.substringAfter("#code=")
        assertTrue(extensions.approveDeviceCode(code))
        assertFalse(extensions.approveDeviceCode(code))
    }
}
