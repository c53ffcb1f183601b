/*
 * Runs an external helper that prints an iTunes library snapshot as JSON, and returns it as an
 * ITunesLibrarySnapshot or throws an ITunesLibraryException carrying an error code. loadSnapshot
 * checks the helper file, builds the command, and starts the process with stderr merged into
 * stdout. It drains that output on a daemon thread while waiting up to helperTimeout, then checks
 * the exit code and decodes the JSON. Each failure stage maps to its own error code.
 */
package com.velnoro.platform.itunes

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Loads the snapshot by running the helper (through `swift`, or directly when it is a compiled
 * binary) and decoding the JSON it prints. When the JVM runs as x86_64 on an arm64 Mac, the
 * helper is started through `arch -arm64`.
 */
internal class ITunesSnapshotLoader2(
    private val swiftPath: String = "/usr/bin/swift",
    private val scriptFile: File,
    private val compiledBinary: Boolean = false,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val helperTimeout: Duration = 180.toDuration(DurationUnit.SECONDS)
) : ITunesSnapshotLoader {

    override suspend fun loadSnapshot(): ITunesLibrarySnapshot =
        withContext(Dispatchers.Default) {
            // Checked before the command is built, so a missing file gives HelperMissing rather
            // than a start failure or an error from swift.
            if (!scriptFile.isFile) {
                throw ITunesLibraryException(
                    message = "iTunes helper is missing at ${scriptFile.path}",
                    code = ITunesLibraryErrorCode.HelperMissing
                )
            }

            // Example: a script run by an x86_64 JVM on an arm64 Mac gives arch -arm64
            // /usr/bin/swift plus the script's absolute path, while a compiled binary on a native
            // JVM gives just the binary's absolute path.
            val command = buildList {
                if (isArm64()) {
                    addAll(listOf("arch", "-arm64"))
                }
                if (compiledBinary) {
                    add(scriptFile.absolutePath)
                } else {
                    add(swiftPath)
                    add(scriptFile.absolutePath)
                }
            }

            // Merging stderr into stdout means the helper's error text ends up in output and in
            // the exception messages below.
            val process = try {
                ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start()
            } catch (error: IOException) {
                throw ITunesLibraryException(
                    message = "Could not start the iTunes helper: ${error.message}",
                    cause = error,
                    code = ITunesLibraryErrorCode.HelperFailed
                )
            }

            // Output is read on its own thread while waitFor runs, so the helper cannot stall on a
            // full pipe; the daemon flag keeps this thread from holding the JVM open.
            val outputTask = FutureTask<String> {
                process.inputStream.bufferedReader().readText()
            }
            Thread(outputTask, "itunes-helper-output").apply {
                isDaemon = true
                start()
            }

            if (!process.waitFor(helperTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                // Processes the helper started are killed before the helper itself, so none are
                // left running after a timeout.
                process.descendants().forEach(ProcessHandle::destroyForcibly)
                process.destroyForcibly()
                throw ITunesLibraryException(
                    message = "iTunes helper timed out after $helperTimeout",
                    code = ITunesLibraryErrorCode.HelperTimeout
                )
            }

            val output = try {
                // Blocks until the reader reaches end of stream; any failure in the reader arrives
                // wrapped in ExecutionException.
                outputTask.get()
            } catch (error: ExecutionException) {
                throw ITunesLibraryException(
                    message = "Could not read iTunes helper output: ${error.cause?.message}",
                    cause = error.cause,
                    code = ITunesLibraryErrorCode.HelperFailed
                )
            }

            val exitCode = process.exitValue()
            if (exitCode != 0) {
                val detail = output.ifBlank { "iTunes helper exited $exitCode" }
                throw ITunesLibraryException(
                    message = detail,
                    code = codeFromMessage(output)
                )
            }

            val trimmedOutput = output.trim()
            // Skips text printed before the first brace: for "log\n{...}" the brace sits at index
            // 4 and decoding starts there; when no brace is found (-1) or it is already at 0, the
            // whole trimmed text is used.
            val jsonStart = trimmedOutput.indexOf('{').takeIf { it > 0 } ?: 0
            val jsonText = trimmedOutput.substring(jsonStart)

            try {
                json.decodeFromString(ITunesLibrarySnapshot.serializer(), jsonText)
            } catch (error: Exception) {
                // Only the first 400 characters of raw output go into the message.
                throw ITunesLibraryException(
                    message = "Could not parse iTunes helper output: ${error.message}. output=${output.take(400)}",
                    cause = error,
                    code = ITunesLibraryErrorCode.InvalidOutput
                )
            }
        }
}
