/*
 * Connects two AccountEventStreamClient instances for the same account, one per device. It checks
 * that the desk sees both devices in the list and that a relay message it sends reaches the phone.
 * The clients run in scope, a supervisor scope on Dispatchers.Default that tearDown cancels before
 * closing the backend. The listeners are started before the streams, so no early event is missed.
 */
package com.velnoro.platform.auth

import com.velnoro.p3.api.playon.PlayOnBodyCodec
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.api.playon.PlayOnHandOver
import com.velnoro.p3.api.playon.PlayOnRelayMessage
import com.velnoro.stubs.backend.StandInBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class PlayOnJobTest {
    private val backend = StandInBackend()
    /**
     * SupervisorJob keeps a failing child from cancelling its siblings in the same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun tearDown() {
        scope.cancel()
        backend.close()
    }

    private fun stream(session: StandInBackend.Session, device: PlayOnDeviceDto) =
        AccountEventStreamClient(backend.http, backend.environment, session.tokens, scope, backend.logger, MutableStateFlow(device))

    @Test
    fun `each device sees the others on the account stream and can hand playback over`() = runBlocking {
        val desk = stream(backend.signIn("jo@example.org"), PlayOnDeviceDto("desk", "Desk", "desktop"))
        val phone = stream(backend.signIn("jo@example.org"), PlayOnDeviceDto("phone", "Phone", "android"))
        // Bounds the whole exchange at ten seconds, so a missing event fails the test instead of
        // hanging it.
        withTimeout(10_000) {
            // UNDISPATCHED runs the collector up to its first suspension at once, so it is already
            // collecting events before start() is called.
            val deskSees = async(start = CoroutineStart.UNDISPATCHED) { desk.events.filterIsInstance<AuthEvent.PlayOnDevicesChanged>().first { list -> list.devices.any { it.deviceId == "phone" } } }
            val phoneGets = async(start = CoroutineStart.UNDISPATCHED) { phone.events.filterIsInstance<AuthEvent.PlayOnReceived>().first() }
            desk.start()
            phone.start()
            // The desk's own entry appears in the list as well as the phone's.
            assertEquals(setOf("desk", "phone"), deskSees.await().devices.map { it.deviceId }.toSet())

            // Encoded as PlayOnDeviceManager sends it.
            val handOver = PlayOnRelayMessage(to = "phone", body = PlayOnBodyCodec.encodeBody(PlayOnHandOver("desk")))
            // encodeDefaults writes fields left at their default values, and explicitNulls = false
            // leaves null fields out.
            desk.send(Json { encodeDefaults = true; explicitNulls = false }.encodeToString(PlayOnRelayMessage.serializer(), handOver))
            val received = phoneGets.await()
            assertEquals("desk", received.from)
            // The body decodes back to the same PlayOnHandOver, and from holds the sending
            // device's id.
            assertEquals(PlayOnHandOver("desk"), PlayOnBodyCodec.decodeBody(received.body))
        }
    }
}
