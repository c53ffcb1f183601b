package com.velnoro.p3.domain.update

import java.io.File
import java.util.concurrent.TimeUnit

object UpdateShell {
    /** Run [command] to completion, capturing combined stdout/stderr and the exit code. */
    fun runProcess(command: List<String>, timeoutSeconds: Long = 120): CommandResult {
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        var output = ""
        val drainer = Thread { output = process.inputStream.bufferedReader().readText() }
        drainer.isDaemon = true
        drainer.start()
        val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (!finished) {
            process.destroyForcibly()
            // 124 marks a timeout, so callers can tell it apart from a real exit code.
            return CommandResult(exitCode = 124, output = "timed out")
        }
        // Output is read while the process runs; stderr is already merged into it.
        drainer.join()
        return CommandResult(exitCode = process.exitValue(), output = output)
    }

    /**
     * Spawn [command] and return without waiting. Stdio goes to the null device rather than
     * pipes.
     *
     * Outside Windows, if the command does not already start with `nohup`, it is prefixed
     * with it.
     */
    fun launchDetached(command: List<String>) {
        val windows = (System.getProperty("os.name") ?: "").lowercase().contains("win")
        // `nohup` is a Unix tool; on Windows the command runs as given.
        val detached = when {
            // Skips prefixing when `nohup` is already first, as in buildApplyScript's list.
            windows || command.firstOrNull() == "nohup" -> command
            else -> listOf("nohup") + command
        }
        ProcessBuilder(detached)
            .redirectInput(ProcessBuilder.Redirect.from(File(if (windows) "NUL" else "/dev/null")))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    /**
     * `/bin/sh -c` script that waits (bounded, about 60 seconds) until [pid] is gone, then
     * applies the staged file via the privileged helper and execs the relaunch command.
     * Positional args (not interpolation) keep paths with spaces or shell metachars intact.
     */
    fun buildApplyScript(
        pid: Long,
        stagedFile: String,
        targetPath: String,
        relaunchPath: String,
    ): List<String> {
        val script = buildString {
            // With `sh -c`, the first argument after the script becomes $0, here the pid. `kill -0`
            // only tests whether it still exists.
            append("i=0; while kill -0 \"\$0\" 2>/dev/null; do ")
            // 300 polls of 0.2 seconds give the roughly 60-second bound.
            append("i=\$((i+1)); [ \"\$i\" -gt 300 ] && exit 1; ")
            append("sleep 0.2; done; ")
            append("pkexec /opt/tangle/lib/tangle-apply-update \"\$1\" \"\$2\"; ")
            append("exec \"\$3\"")
        }
        // The trailing arguments map to $0 (pid), $1 (staged), $2 (target) and $3 (relaunch).
        return listOf("nohup", "/bin/sh", "-c", script, pid.toString(), stagedFile, targetPath, relaunchPath)
    }

    /** Like [runProcess] but returns null instead of throwing an exception. */
    fun runProcessOrNull(command: List<String>, timeoutSeconds: Long): CommandResult? =
        try {
            // A missing executable makes ProcessBuilder.start throw, which ends up here as null.
            runProcess(command, timeoutSeconds)
        } catch (e: Exception) {
            null
        }
}
