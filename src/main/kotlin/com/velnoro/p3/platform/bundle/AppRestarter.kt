/*
 * Builds a relaunch command from the resolved environment, starts a detached helper with it and
 * only then exits. When no relaunch plan exists or the helper fails to start, it logs, returns
 * false and leaves the process running.
 */
package com.velnoro.p3.platform.bundle

import com.velnoro.p3.logging.Logger2
import java.io.File
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Relaunches the application through a detached helper process, then exits the current one.
 *
 * Every external effect is injected: [environment] resolves the install, [startHelper] launches the
 * detached helper and [exit] ends the process.
 */
class AppRestarter(
    private val environment: () -> RestartEnvironment = RestartEnvironment.Companion::create,
    private val startHelper: (List<String>, File?) -> Unit = ProcessRelauncher::launch,
    private val exit: () -> Unit = ::scheduleExit,
) : Restartable {

    /**
     * Returns true only after the helper has started and exit has been requested; the environment
     * is resolved again on each call.
     */
    override fun restart(): Boolean {
        val env = environment()
        val relaunch = ProcessRelauncher.createRelaunch(env)
        if (relaunch == null) {
            log.warn("AppRestartService") { relaunchFailureMessage() }
            return false
        }

        val command = ProcessRelauncher.buildCommand(env, relaunch.command, relaunch.clearJpackageEnvironment)
        // Helper output goes to a log file in the environment's temp directory when the plan keeps
        // output or clears the jpackage environment; otherwise it is null.
        val output = if (relaunch.keepsOutput || relaunch.clearJpackageEnvironment) {
            File(env.tempDir, "tangle-relaunch.log")
        } else {
            null
        }
        log.info("AppRestartService") { restartMessage(relaunch, output) }
        try {
            startHelper(command, output)
        } catch (e: Exception) {
            log.error("AppRestartService", "Failed to start relaunch helper; not exiting", e)
            return false
        }
        // Exit runs only after startHelper returned, so a failed launch never ends the process.
        exit()
        return true
    }

    companion object {
        private val log: Logger2 get() = Logger2.instance()

        private fun scheduleExit() {
            // exitProcess(0) runs on a new non-daemon thread instead of inside restart() itself.
            thread(
                name = "tangle-restart-exit",
                isDaemon = false,
            ) { exitProcess(0) }
        }

        private fun restartMessage(relaunch: Relaunch, output: File?): String {
            val supportingInfo = output?.let { " (output: ${it.absolutePath})" }.orEmpty()
            return "Restarting Tangle: ${relaunch.command.joinToString(" ")}$supportingInfo"
        }

        private fun relaunchFailureMessage(): String =
            "Could not determine how to relaunch Tangle; not exiting"
    }
}
