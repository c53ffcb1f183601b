package com.velnoro.p3.domain.update

import com.velnoro.music.platform.SandboxDetector
import com.velnoro.platform.billing.DistributionChannelResolver
import com.velnoro.p3.platform.bundle.ProcessRelauncher
import java.io.File
import java.nio.file.Path

/**
 * Probes the host for the facts [InstallClassifier] decides by, mostly through shell commands.
 * A missing tool or file leaves the matching [InstallProbeFacts] field absent.
 */
object InstallProbe {
    /** Process names that count as a running polkit authentication agent. */
    private val authenticationAgents = listOf(
        "gnome-shell",
        "polkit-gnome-authentication-agent-1",
        "polkit-kde-authentication-agent-1",
        "polkit-mate-authentication-agent-1",
        "lxqt-policykit-agent",
        "xfce-polkit",
    )

    /**
     * Every probe runs on every OS except the package-owner lookup, which runs only when the OS
     * name contains "linux" in any case.
     */
    fun probeInstallFacts(): InstallProbeFacts {
        val os = System.getProperty("os.name") ?: ""
        val bundle = bundlePath()
        // The command can be unknown; the package lookup then gets null and returns null without
        // running anything.
        val executable = ProcessHandle.current().info().command().orElse(null)
        val windows = probeWindowsStore()
        val arch = System.getProperty("os.arch") ?: ""
        val flatpakInfo = readFlatpakInfo()
        val channel = DistributionChannelResolver.resolve().wire
        val sandbox = SandboxDetector.isInSandboxContainer()
        return InstallProbeFacts(
            osName = os,
            osArch = arch,
            flatpakInfo = flatpakInfo,
            distributionChannel = channel,
            macSandbox = sandbox,
            bundlePath = bundle?.toString(),
            bundleParentWritable = bundle?.parent?.toFile()?.canWrite() ?: false,
            windowsPackageIdentity = windows.first,
            windowsStoreSignature = windows.second,
            linuxPackage = if (os.lowercase().contains("linux")) {
                detectPackageOwner(executable)
            } else {
                null
            },
        )
    }

    /** The app bundle path: in the dev flavor `TANGLE_UPDATE_BUNDLE` wins, else the bundle
     *  found from the running code's location. */
    fun bundlePath(): Path? {
        // The environment override is read only in the dev flavor; a blank value falls back to the
        // located bundle.
        val override = if (System.getProperty("tangle.desktop.flavor") == "dev") {
            System.getenv("TANGLE_UPDATE_BUNDLE")
        } else {
            null
        }
        if (!override.isNullOrBlank()) return Path.of(override)
        return ProcessRelauncher.findAppBundle(classLocation())?.toPath()
    }

    /** Contents of `/.flatpak-info`, or null when the file is absent. */
    fun readFlatpakInfo(): String? {
        val file = File("/.flatpak-info").takeIf { it.isFile } ?: return null
        return file.readText()
    }

    /** Whether a line of the process list names one of the known authentication agents. */
    fun hasAuthenticationAgent(processList: String): Boolean =
        authenticationAgents.any { agent ->
            processList.lineSequence().any { raw ->
                val line = raw.trim()
                // Matches a bare name, a path ending in the name, or either followed by arguments.
                // "/usr/libexec/polkit-gnome-authentication-agent-1" matches, but
                // "/usr/libexec/gnome-shell-calendar-server" does not.
                line == agent ||
                    line.endsWith("/$agent") ||
                    line.contains("/$agent ") ||
                    line.startsWith("$agent ")
            }
        }

    /** A running polkit authentication agent under the current user. Every read is exit-0-gated. */
    fun isAuthenticationAgentRunning(): Boolean {
        val uid = UpdateShell.runProcessOrNull(listOf("id", "-u"), 2)
            ?.takeIf { it.exitCode == 0 }
            ?.output
            ?.trim()
            ?: return false
        if (uid.isEmpty()) return false
        // Only an all-digit id is passed to ps.
        if (uid.any { it !in '0'..'9' }) return false
        // args= prints each full command line with no header, one per line.
        val ps = UpdateShell.runProcessOrNull(listOf("ps", "-u", uid, "-o", "args="), 5) ?: return false
        if (ps.exitCode != 0) return false
        return hasAuthenticationAgent(ps.output)
    }

    /** `dpkg-query -S` / `rpm -qf` resolving the running executable to a `tangle` package. Gated on
     *  exit 0 so a lookup error can never read as owner. */
    fun detectPackageOwner(executable: String?): String? {
        if (executable.isNullOrBlank()) return null
        val dpkg = UpdateShell.runProcessOrNull(listOf("dpkg-query", "-S", executable), 10)
        if (dpkg != null && dpkg.exitCode == 0) {
            // dpkg-query prints "package: path"; cutting at the first colon also drops an
            // architecture suffix, so "tangle:amd64: /usr/bin/tangle" gives "tangle".
            val owner = dpkg.output.lineSequence().firstOrNull()?.substringBefore(':')?.trim()
            if (owner == "tangle") return "deb:tangle"
        }
        val rpm = UpdateShell.runProcessOrNull(
            listOf("rpm", "-qf", "--queryformat", "%{NAME}", executable),
            10,
        )
        if (rpm != null && rpm.exitCode == 0 && rpm.output.trim() == "tangle") return "rpm:tangle"
        return null
    }

    // The installed launcher exe → its TangleStoreUpdate.exe sibling, when present.
    fun locateStoreUpdater(): File? {
        val launcher = ProcessRelauncher.findLauncherNear(classLocation()) ?: return null
        return File(launcher.parentFile, "TangleStoreUpdate.exe").takeIf { it.isFile }
    }

    /** The Windows Store identity + whether the store updater reports a Store install. */
    fun probeWindowsStore(): Pair<String?, Boolean> {
        val updater = locateStoreUpdater() ?: return null to false
        // The exit code is not checked here; only the trimmed output decides.
        val result = UpdateShell.runProcessOrNull(listOf(updater.absolutePath, "probe"), 15)
            ?: return null to false
        // Both known answers report the identity, so the classifier picks a Windows kind; any
        // other output gives none.
        return when (result.output.trim()) {
            "store" -> "TangleMusic.TangleMusic" to true
            "sideload" -> "TangleMusic.TangleMusic" to false
            else -> null to false
        }
    }

    /**
     * Any failure to turn the code location into a file gives null.
     */
    private fun classLocation(): File? = runCatching {
        File(UpdateStateStore::class.java.protectionDomain.codeSource.location.toURI())
    }.getOrNull()
}
