package com.velnoro.p3.domain.update

import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

class UpdateDirectory(private val dir: Path = defaultDir()) {
    /**
     * Sends [payload] through [dir] within [timeout]; false when sending fails.
     */
    fun downloadWithin(payload: String, timeout: Duration = defaultTimeout): Boolean {
        // An exception while sending is reported as false, the same as a failed send.
        return runCatching { InstanceHandoff(dir).send(payload, timeout) }.getOrDefault(false)
    }

    /**
     * Passes each non-null pending payload to [onDrained].
     */
    fun readLines(onDrained: (String?) -> Unit) {
        // Null payloads are dropped here, while drainHandoff passes them through.
        InstanceHandoff(dir).listen { payload ->
            payload?.let(onDrained)
        }
    }

    companion object {
        private val defaultTimeout = 1500.milliseconds

        fun defaultDir(): Path = Path.of(System.getProperty("user.home"), ".tangle-dev-links")
    }
}
