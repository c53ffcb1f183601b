/*
 * Chooses and starts a command that brings the application back after the current process ends.
 * createRelaunch first tries a platform launcher: a macOS .app bundle opened through open, a
 * Windows .exe beside an app directory, or elsewhere the executable found by findJavaExecutable.
 * It falls back to rebuilding the java command from the RestartEnvironment. buildCommand wraps the
 * chosen command in a waiter that polls the current pid before starting it, and launch starts that
 * wrapper detached, with input from the null device.
 */
package com.velnoro.p3.platform.bundle

import com.velnoro.p3.logging.Logger2
import java.io.File
import java.util.Base64

/**
 * Launch decisions and command construction for relaunching the application
 * once the current process has exited.
 */
object ProcessRelauncher {

    /**
     * JVM option prefixes that rule out relaunching through a plain java command.
     */
    private val debugOptionPrefixes = listOf(
        "-agentlib:", "-agentpath:", "-javaagent:", "-Xrunjdwp", "-Xdebug", "-Dcompose.reload.",
    )

    private val logger: Logger2
        get() = Logger2.instance()

    /**
     * The when yields null when the platform lookup finds nothing, and only then is the rebuilt
     * java command tried. Only that fallback sets keepsOutput, and only the non-Mac, non-Windows
     * branch sets clearJpackageEnvironment.
     */
    fun createRelaunch(env: RestartEnvironment): Relaunch? =
        when {
            env.isMac -> findAppBundle(env.codeSource)?.let { Relaunch(macOpenCommand(it)) }
            env.isWindows -> findLauncherNear(env.codeSource)?.let { Relaunch(listOf(it.absolutePath)) }
            else -> findJavaExecutable(env)?.let {
                Relaunch(listOf(it.absolutePath), clearJpackageEnvironment = true)
            }
        } ?: buildJavaCommand(env)?.let { Relaunch(it, keepsOutput = true) }

    /**
     * On other systems, sh -c takes the pid as $0 and the command as $@. It probes the pid with
     * kill -0 every 0.2 seconds and exits 1 after 300 probes, about 60 seconds. Without
     * clearJpackageEnvironment, exec replaces the shell with the command.
     */
    fun buildCommand(
        env: RestartEnvironment,
        command: List<String>,
        clearJpackageEnvironment: Boolean,
    ): List<String> = when {
        // PowerShell reads -EncodedCommand as Base64 of UTF-16LE text, so the script's own quotes
        // never pass through the outer command line.
        env.isWindows -> {
            // Without systemRoot, powershell.exe is left to the PATH lookup.
            val shell = env.systemRoot
                ?.let { File(it, "System32\\WindowsPowerShell\\v1.0\\powershell.exe").path }
                ?: "powershell.exe"
            listOf(
                shell,
                "-NoProfile",
                "-NonInteractive",
                "-WindowStyle",
                "Hidden",
                "-EncodedCommand",
                Base64.getEncoder().encodeToString(
                    buildWaitScript(env.pid, command).toByteArray(Charsets.UTF_16LE),
                ),
            )
        }
        else -> listOf(
            "nohup",
            "/bin/sh",
            "-c",
            "i=0; while kill -0 \"\$0\" 2>/dev/null; do i=\$((i+1)); " +
                "[ \"\$i\" -gt 300 ] && exit 1; sleep 0.2; done; " +
                if (clearJpackageEnvironment) {
                    // Runs the child without the jpackage launcher environment
                    // and reports a non-zero exit status on stderr.
                    "unset _JPACKAGE_LAUNCHER; unset LD_LIBRARY_PATH; \"\$@\"; " +
                        "status=\$?; if [ \"\$status\" -ne 0 ]; then " +
                        "echo \"Tangle relaunch exited with status \$status\" >&2; fi; " +
                        "exit \"\$status\""
                } else {
                    "exec \"\$@\""
                },
            env.pid.toString(),
        ) + command
    }

    /**
     * Wait-then-launch PowerShell script: waits up to 60 seconds for [pid] to
     * exit, gives up if it is still running, and otherwise starts [command].
     */
    fun buildWaitScript(pid: Long, command: List<String>): String {
        // The first element is the program. The rest are each quoted with windowsQuote, joined
        // with spaces, and passed as a single ArgumentList string. An empty command makes first()
        // throw.
        val arguments = command.drop(1)
        // For example, ["C:\a b\x.exe", "--f", "two words"] gives -FilePath 'C:\a b\x.exe'
        // -ArgumentList '--f "two words"'.
        val startChild = "-FilePath ${quotePowerShell(command.first())}" +
            if (arguments.isEmpty()) {
                ""
            } else {
                " -ArgumentList ${quotePowerShell(arguments.joinToString(" ") { windowsQuote(it) })}"
            }
        // SilentlyContinue keeps an already-exited pid from being an error. The Get-Process check
        // then catches the case where the timeout ran out.
        return "Wait-Process -Id $pid -Timeout 60 -ErrorAction SilentlyContinue; " +
            "if (Get-Process -Id $pid -ErrorAction SilentlyContinue) { exit 1 }; " +
            "Start-Process $startChild"
    }

    /**
     * The Process handle is not kept or waited on. With redirectErrorStream, stderr goes to the
     * same log file or discard as stdout.
     */
    fun launch(command: List<String>, logFile: File?) {
        ProcessBuilder(command)
            .redirectInput(ProcessBuilder.Redirect.from(File(if (isWindows) "NUL" else "/dev/null")))
            .redirectOutput(logFile?.let(ProcessBuilder.Redirect::to) ?: ProcessBuilder.Redirect.DISCARD)
            .redirectErrorStream(true)
            .start()
    }

    /**
     * Read from os.name on its own, not from RestartEnvironment.
     */
    private val isWindows: Boolean
        get() = (System.getProperty("os.name") ?: "").lowercase().contains("win")

    /** Opens a bundle translocated by macOS through its bundle identifier. */
    fun macOpenCommand(appBundle: File): List<String> {
        // Only translocated paths use the bundle identifier. An unreadable identifier falls back
        // to opening the path.
        val bundleId = if ("/AppTranslocation/" in appBundle.absolutePath) {
            readBundleIdentifier(appBundle)
        } else {
            null
        }
        return if (bundleId != null) listOf("/usr/bin/open", "-n", "-b", bundleId)
        else listOf("/usr/bin/open", "-n", appBundle.absolutePath)
    }

    private fun readBundleIdentifier(appBundle: File): String? {
        // Without a plist file, null keeps the path form.
        val plist = File(appBundle, "Contents/Info.plist").takeIf(File::isFile) ?: return null
        return Regex("<key>CFBundleIdentifier</key>\\s*<string>([^<]+)</string>")
            .find(plist.readText())?.groupValues?.get(1)
    }

    /**
     * Gives start plus up to maxDepth parents, at most 11 files by default, and stops early at the
     * root. A null start gives an empty sequence.
     */
    private fun ancestorsOf(start: File?, maxDepth: Int = 10): Sequence<File> =
        generateSequence(start) { it.parentFile }.take(maxDepth + 1)

    /**
     * codeSource itself counts, so a path that is itself an .app directory matches.
     */
    fun findAppBundle(codeSource: File?): File? =
        ancestorsOf(codeSource).firstOrNull { it.name.endsWith(".app") && it.isDirectory }

    /**
     * For codeSource X/app/main.jar, the folder app matches and X is scanned for .exe files by
     * name, skipping names with uninstall or helper.
     */
    fun findLauncherNear(codeSource: File?): File? {
        val resources = codeSource?.parentFile ?: return null
        if (!resources.name.equals("app", ignoreCase = true)) return null
        val appDir = resources.parentFile ?: return null
        return appDir.listFiles(::isExeFile)
            ?.sortedBy { it.name }
            ?.firstOrNull { val name = it.nameWithoutExtension.lowercase(); "uninstall" !in name && "helper" !in name }
    }

    fun findJavaExecutable(env: RestartEnvironment): File? {
        env.processCommand?.let { command ->
            val file = File(command)
            // The process's own executable is used unless its name starts with java, which rules
            // out plain java and javaw.
            if (file.isFile && file.canExecute() && !file.name.startsWith("java")) return file
        }
        // drop(1) skips codeSource itself. An ancestor qualifies only with both bin and lib/app
        // directories.
        return ancestorsOf(env.codeSource).drop(1).firstNotNullOfOrNull { installDir ->
            val bin = File(installDir, "bin")
            if (bin.isDirectory && File(installDir, "lib/app").isDirectory) {
                // First by name (java before javaw)
                bin.listFiles(::isExecutable)?.sortedBy { it.name }?.firstOrNull()
            } else {
                null
            }
        }
    }

    fun buildJavaCommand(env: RestartEnvironment): List<String>? {
        // The first token is a jar or main class, and the rest are program arguments.
        val tokens = env.javaCommand.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
        val entry = tokens.firstOrNull() ?: return null
        if (entry.startsWith("com.intellij.rt.")) return null
        // Agent, debug and reload options, or @argfiles, rule out the java fallback.
        if (env.jvmArguments.any { argument ->
                debugOptionPrefixes.any(argument::startsWith) || argument.startsWith("@")
            }
        ) {
            return null
        }
        val java = File(env.javaHome, if (env.isWindows) "bin/javaw.exe" else "bin/java")
        if (!java.isFile) return null
        // A jar is run with -jar. A class name needs a non-blank classPath for -cp, otherwise
        // there is no command.
        val launchArgs = if (entry.endsWith(".jar")) {
            listOf("-jar", entry)
        } else if (env.classPath.isNotBlank()) {
            listOf("-cp", env.classPath, entry)
        } else {
            return null
        }
        // Order: java, JVM arguments, launch arguments, then program arguments.
        return listOf(java.absolutePath) + env.jvmArguments + launchArgs + tokens.drop(1)
    }

    /**
     * Single-quoted literal with each quote doubled, so it's becomes 'it''s'.
     */
    private fun quotePowerShell(value: String): String = "'${value.replace("'", "''")}'"

    /** Quotes a single argument by the Windows command-line rules. */
    fun windowsQuote(value: String): String {
        // Empty values fall through and become "".
        if (value.isNotEmpty() && value.none { it == ' ' || it == '\t' || it == '"' }) return value
        return buildString {
            append('"')
            var backslashes = 0
            value.forEach { ch ->
                when (ch) {
                    '\\' -> backslashes++
                    '"' -> {
                        // n backslashes before a quote become 2n+1, so a\"b yields a\\\"b inside
                        // the quotes.
                        append("\\".repeat(backslashes * 2 + 1)).append('"')
                        backslashes = 0
                    }
                    else -> {
                        // Backslashes not followed by a quote stay literal.
                        append("\\".repeat(backslashes)).append(ch)
                        backslashes = 0
                    }
                }
            }
            // Trailing backslashes are doubled so the closing quote is not escaped.
            append("\\".repeat(backslashes * 2)).append('"')
        }
    }

    private fun isExeFile(file: File): Boolean =
        file.isFile && file.name.endsWith(".exe", ignoreCase = true)

    private fun isExecutable(file: File): Boolean = file.isFile && file.canExecute()
}
