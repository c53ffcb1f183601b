package com.velnoro.p3.analytics.crash

import java.io.File
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Crash reports: an error becomes a `$exception` event ([ExceptionSerializer]) stored in [file], one
 * [StoredCrashEvent] a line, so a crash that ends the process is not lost. Stored events are sent through
 * [transport] as PostHog capture bodies while analytics is on ([isEnabled]); those not accepted stay stored.
 */
internal class CrashReporter(
    private val file: File,
    private val transport: SampleDecider,
    private val appInfo: CrashAppInfo,
    private val apiKey: String,
    private val userId: () -> String,
    private val isEnabled: () -> Boolean,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.System,
) {
    /** Records every uncaught error of a thread as fatal, then sends what earlier runs stored. */
    fun start() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { record(error, CrashMechanism("UncaughtExceptionHandler", "fatal", handled = false), thread.name) }
            if (previous != null) previous.uncaughtException(thread, error) else {
                System.err.print("Exception in thread \"${thread.name}\" ")
                error.printStackTrace()
            }
        }
        scope.launch(Dispatchers.IO) { sendStored() }
    }

    /** Stores [error] caught by [mechanism], then sends the stored events. */
    fun report(error: Throwable, mechanism: CrashMechanism) {
        record(error, mechanism, Thread.currentThread().name)
        scope.launch(Dispatchers.IO) { sendStored() }
    }

    @Synchronized
    fun record(error: Throwable, mechanism: CrashMechanism, threadName: String) {
        val event = StoredCrashEvent(clock.now().toString(), ExceptionSerializer.buildEvent(error, mechanism, threadName, appInfo))
        file.parentFile?.mkdirs()
        file.appendText(event.toJson() + "\n")
    }

    /** Sends the stored events while analytics is on and keeps the ones not accepted; returns how many were sent. */
    @Synchronized
    fun sendStored(): Int {
        if (!isEnabled() || !file.isFile) return 0
        val (sent, kept) = file.readLines().mapNotNull(StoredCrashEvent::parse)
            .partition { transport.send(captureBody(it), 10.seconds) }
        if (kept.isEmpty()) file.delete() else file.writeText(kept.joinToString("") { it.toJson() + "\n" })
        return sent.size
    }

    private fun captureBody(event: StoredCrashEvent): String = buildJsonObject {
        put("api_key", apiKey)
        put("event", "\$exception")
        put("distinct_id", userId())
        put("properties", event.properties)
        put("timestamp", event.timestamp)
    }.toString()
}
