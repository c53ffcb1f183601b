/*
 * Keeps this device's PlayOn presence in sync with two feature flags and an auth event stream.
 * connected combines both flags, and startCollecting launches one coroutine that mirrors connected
 * into the shared DeviceStateHolder and a second that copies device-list events into devices. The
 * events flow and sendMessage read connected.value at the moment they run rather than waiting on
 * startCollecting. Outgoing bodies are encoded by PlayOnBodyCodec, wrapped in a relay message and
 * serialized with the shared Json instance.
 */
package com.velnoro.p3.platform.playon

import com.velnoro.p3.api.playon.PlayOnBody
import com.velnoro.p3.api.playon.PlayOnBodyCodec
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.api.playon.PlayOnRelayMessage
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.platform.auth.AuthEvent
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json

/**
 * Tracks this device's PlayOn state on top of the [AuthEventSource] event stream.
 *
 * [connected] is `true` while both PlayOn feature flags are on. While connected:
 *  - this device's entry is published to [DeviceStateHolder] (cleared when disconnected)
 *  - [devices] holds the latest device list, minus this device
 *  - [events] delivers decodable incoming messages as [PlayOnIncoming]s (undecodable bodies
 *    are dropped)
 *  - [sendMessage] relays outgoing messages
 */
class PlayOnDeviceManager(
    private val authSession: AuthEventSource,
    private val deviceInfo: SyncLabel,
    private val featureFlags: DevOptionsFlagStateSource,
    private val source: DeviceStateHolder,
    private val scope: CoroutineScope,
    val deviceId: String? = PlatformDetector.detectPlatform(),
) {
    private companion object {
        /**
         * encodeDefaults writes properties that still hold their default values, while
         * explicitNulls = false leaves out null properties, so a message with a null target
         * carries no "to" key.
         */
        private val json = Json {
            encodeDefaults = true; explicitNulls = false
        }
    }

    /**
     * Set once and never reset, so later startCollecting calls do nothing.
     */
    private var started = false

    /**
     * The seed value is read from both flags right away, so connected.value is already correct
     * before combine first emits; Eagerly starts the collection at once in scope.
     */
    val connected: StateFlow<Boolean> = featureFlags.playOnEnabled.combine(
        featureFlags.playOnAllowed
    ) { t, o -> t && o }.stateIn(scope, SharingStarted.Eagerly, featureFlags.playOnEnabled.value && featureFlags.playOnAllowed.value)

    private val _devices = MutableStateFlow<List<PlayOnDeviceDto>>(emptyList())
    val devices: StateFlow<List<PlayOnDeviceDto>> = _devices.asStateFlow()

    /**
     * This is a cold flow, so each collector subscribes separately. A message is dropped if it
     * arrives while disconnected or if its body decodes to null.
     */
    val events: Flow<PlayOnIncoming> = authSession.events
        .filterIsInstance<AuthEvent.PlayOnReceived>()
        .filter { connected.value }
        .mapNotNull { ev ->
            PlayOnBodyCodec.decodeBody(ev.body)?.let { PlayOnIncoming(ev.from, it) }
        }

    fun startCollecting() {
        // With a null deviceId nothing is collected, no entry is published and devices stays
        // empty.
        if (started || deviceId == null) return
        started = true
        scope.launch {
            connected.collect { connected ->
                source.deviceState.value =
                    if (connected) PlayOnDeviceDto(deviceInfo.label, deviceInfo.detail, deviceId)
                    else null
                // Clearing the list means a reconnect shows no devices until the next
                // PlayOnDevicesChanged event.
                if (!connected) _devices.value = emptyList()
            }
        }
        scope.launch {
            // List events that arrive while disconnected are ignored, not buffered.
            authSession.events.filterIsInstance<AuthEvent.PlayOnDevicesChanged>().collect { devices ->
                if (!connected.value) return@collect
                // Keep only the other devices; this device's own entry is excluded.
                val ownId = deviceInfo.label
                _devices.value = devices.devices.filter { it.deviceId != ownId }
            }
        }
    }

    fun sendMessage(targetDeviceId: String?, body: PlayOnBody): Boolean {
        // Returns false without sending while disconnected; otherwise it returns whatever
        // authSession.send reports.
        if (!connected.value) return false
        val msg = PlayOnRelayMessage(to = targetDeviceId, body = PlayOnBodyCodec.encodeBody(body))
        return authSession.send(json.encodeToString(PlayOnRelayMessage.serializer(), msg))
    }

    val deviceName: String get() = deviceInfo.label

    val deviceSerial: String? get() = deviceInfo.detail

}
