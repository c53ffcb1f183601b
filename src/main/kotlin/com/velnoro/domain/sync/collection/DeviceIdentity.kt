/*
 * Supplies this device's sync label and a readable description of the machine. The label is a UUID
 * created on first use and stored in preferences, so later reads return the same value. The detail
 * is worked out once from the host name, a Mac model name or the OS name, gathered by running
 * external commands.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.PreferencesRepository
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit

class DeviceIdentity(
    private val preferences: PreferencesRepository
) : SyncLabel {
    /**
     * Reads preferences on every access; a blank stored value counts as missing and is replaced.
     */
    override val label: String get() {
        val existing = preferences.getDeviceId()
        if (!existing.isNullOrBlank()) return existing
        val generated = UUID.randomUUID().toString()
        preferences.setDeviceId(generated)
        return generated
    }

    override val detail: String? get() {
        return computerName.joinNonBlank()
    }

    /**
     * Computed once per instance; any exception while probing yields null instead of propagating.
     */
    private val computerName: String? by lazy {
        runCatching {
            val os = System.getProperty("os.name").orEmpty()
            resolveDeviceLabel(
                hostName = resolveComputerName(os),
                modelName = readMacModelName(os),
                osName = os
            )
        }.getOrNull()
    }

    private fun resolveComputerName(os: String): String? {
        val fromOs = when {
            os.startsWith("Mac", ignoreCase = true) -> runCommand("scutil", "--get", "ComputerName")
            os.startsWith("Windows", ignoreCase = true) -> System.getenv("COMPUTERNAME")
            else -> runCommand("hostnamectl", "--pretty")
        }
        // When the OS-specific source gives nothing, falls back to the network host name, which is
        // null on error.
        return fromOs
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
    }

    private fun readMacModelName(os: String): String? {
        if (!os.startsWith("Mac", ignoreCase = true)) return null
        val output = runCommand("system_profiler", "SPHardwareDataType") ?: return null
        // Takes the text after the first colon of the first "Model Name:" line, e.g. "Model Name:
        // Foo" gives "Foo".
        return output.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("Model Name:") }
            ?.substringAfter(':')
            ?.trim()
    }

    // Runs the command with a 3 second timeout; returns its trimmed output, or null on failure or empty output.
    private fun runCommand(vararg command: String): String? =
        runCatching {
            val process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
            // These early returns exit runCommand itself because runCatching is inline; a process
            // that times out is killed before returning.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            if (process.exitValue() != 0) return null
            process.inputStream.bufferedReader().readText().trim().ifEmpty { null }
        }.getOrNull()
}
