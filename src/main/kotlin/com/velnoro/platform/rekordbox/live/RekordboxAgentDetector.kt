package com.velnoro.platform.rekordbox.live

import com.velnoro.p3.logging.Logger2
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Detects the state of the running Rekordbox agent.
 *
 * The lifecycle (open / closed) is derived from process scanning alone.
 * Connection details (port, db path, version details, agent app path) are
 * auxiliary. When the agent is not running or its options file can't be read,
 * [ConnectionState.Open] is returned without connection data. Version details
 * that can't be read are omitted.
 */
class RekordboxAgentDetector(
    private val reporter: Logger2,
    private val optionsPath: Path,
    private val processes: () -> List<RunningProcess>,
) {
    fun detect(): ConnectionState {
        // Off macOS the state is always Closed, and the process supplier is never called.
        if (!isMacOs()) return ConnectionState.Closed

        val (rekordboxProcess, agentProcess) = pairProcesses(processes())
        if (rekordboxProcess == null) return ConnectionState.Closed

        // Rekordbox is open, so the state is Open. Every extra piece of
        // detail we can extract enriches the result; missing pieces are
        // omitted rather than collapsing the whole state to Closed.
        if (agentProcess == null) {
            reporter.warn("RekordboxAgentEnvironment") { notRunningMessage() }
            return ConnectionState.Open(rekordboxProcess.pid, connection = null)
        }

        // Options are read only once both processes are found. A read or parse exception logs its
        // own warning inside readOptions as well as the one below.
        val options = readOptions()
        if (options == null) {
            reporter.warn("RekordboxAgentEnvironment") { optionsUnreadableMessage() }
            return ConnectionState.Open(rekordboxProcess.pid, connection = null)
        }

        val rekordboxBundle = bundleFromCommand(rekordboxProcess.command)
        val rekordboxVersion = readPlistValue(rekordboxBundle, "CFBundleVersion")
        val agentBundle = bundleFromCommand(agentProcess.command)

        // For example, a bundle version of 7.1.0 gives "rekordbox/7.1.0", and with neither version
        // available the result is "rekordbox/7".
        val info = RekordboxAgentInfo(
            agentPid = agentProcess.pid,
            port = options.port,
            dbPath = options.dbPath,
            // The bundle version is preferred over the app version from the options file.
            userAgent = "rekordbox/${rekordboxVersion ?: options.appVersion ?: "7"}",
            rekordboxVersion = rekordboxVersion,
            agentVersion = readPlistValue(agentBundle, "CFBundleShortVersionString"),
            agentAppPath = agentBundle.toString(),
        )
        return ConnectionState.Open(rekordboxProcess.pid, info)
    }

    private fun readOptions(): RekordboxAgentOptions? = runCatching {
        parseOptions(Files.readString(optionsPath))
    }.onFailure {
        reporter.warn("RekordboxAgentEnvironment") { failureMessage(it) }
    }.getOrNull()

    /**
     * Three levels up from .../rekordbox.app/Contents/MacOS/rekordbox is the .app bundle. The
     * commands passed in come from pairProcesses, whose suffix match guarantees those three
     * parents exist.
     */
    private fun bundleFromCommand(command: String): Path =
        Paths.get(command).parent.parent.parent

    /**
     * Any failure, such as a missing Info.plist, yields null without a warning.
     */
    private fun readPlistValue(bundle: Path, key: String): String? = runCatching {
        plistValue(Files.readString(bundle.resolve("Contents").resolve("Info.plist")), key)
    }.getOrNull()

    private fun notRunningMessage() =
        "Rekordbox is open but rekordboxAgent is not running"

    private fun optionsUnreadableMessage() =
        "Rekordbox is open but the agent options file could not be read"

    private fun failureMessage(cause: Throwable) =
        "Failed to read rekordboxAgent options: ${cause.message}"

    companion object {
        fun optionsFile(): Path = Paths.get(
            System.getProperty("user.home"),
            "Library",
            "Application Support",
            "Pioneer",
            "rekordboxAgent",
            "storage",
            "options.json"
        )

        /**
         * Processes whose command the platform doesn't report are dropped. The stream is closed
         * once the list is built.
         */
        fun listProcesses(): List<RunningProcess> = ProcessHandle.allProcesses().use { processes ->
            processes.iterator().asSequence().mapNotNull { process ->
                process.toProcessInfo()
            }.toList()
        }

        /** Gates [RekordboxAgentDetector.detect]'s process scan behind a macOS check. */
        private fun isMacOs(): Boolean =
            System.getProperty("os.name").orEmpty().lowercase().contains("mac")

        private fun ProcessHandle.toProcessInfo(): RunningProcess? =
            info().command().orElse(null)?.let { command -> RunningProcess(pid(), command) }
    }
}
