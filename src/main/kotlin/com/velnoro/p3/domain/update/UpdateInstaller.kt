package com.velnoro.p3.domain.update

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object UpdateInstaller {
    // Extracts the fetched macOS update zip into a sibling staging directory
    // next to the installed app, verifies its code signature, and confirms its
    // bundle version matches the expected version. If the signature check fails,
    // the staging directory is cleared before the error is thrown.
    fun extractAndVerify(
        updateZip: Path,
        currentApp: Path,
        expectedVersion: String,
        commandRunner: (List<String>) -> CommandResult = UpdateShell::runProcess,
    ): Path {
        val parent = currentApp.parent ?: throw UpdateException2("The app has no parent directory")
        val staging = parent.resolve(".tangle-update-staging")
        // Clears anything left from an earlier attempt so a stale bundle can't be picked up.
        deleteRecursively(staging)
        Files.createDirectories(staging)

        val extract = commandRunner(
            listOf(
                "/usr/bin/ditto", "-x", "-k", updateZip.toAbsolutePath().toString(),
                staging.toAbsolutePath().toString(),
            ),
        )
        // On this failure and the missing-bundle one below, staging is left in place; the next call
        // clears it.
        if (extract.exitCode != 0) throw UpdateException2("Could not extract the update")

        val app = staging.resolve("Tangle.app")
        if (!Files.isDirectory(app)) throw UpdateException2("The update zip did not contain Tangle.app")

        if (!verifySignature(app, expectedVersion, commandRunner)) {
            deleteRecursively(staging)
            throw UpdateException2("The update bundle failed the signature check")
        }
        return app
    }

    // Runs `codesign --verify --deep --strict -R` against the shared code-sign
    // requirement and then reads the bundle's CFBundleShortVersionString
    // directly from its Info.plist. Both checks (signature and version) must pass.
    fun verifySignature(
        app: Path,
        expectedVersion: String,
        runCommand: (List<String>) -> CommandResult,
    ): Boolean {
        val result = runCommand(
            listOf(
                "/usr/bin/codesign", "--verify", "--deep", "--strict",
                "-R", codeSigningRequirement(), app.toAbsolutePath().toString(),
            ),
        )
        if (result.exitCode != 0) return false
        // A missing plist or key yields null, which never equals expectedVersion.
        return readBundleVersion(app.toFile()) == expectedVersion
    }

    fun readBundleVersion(bundle: File): String? {
        val plist = File(bundle, "Contents/Info.plist")
        if (!plist.isFile) return null
        // Matches only an XML plist and takes the first occurrence. The captured text is compared as
        // is, without trimming.
        return Regex("<key>CFBundleShortVersionString</key>\\s*<string>([^<]+)</string>")
            .find(plist.readText())
            ?.groupValues
            ?.get(1)
    }

    // Locates the bundled `tangle-apply-update` helper inside Compose's own
    // resources directory for this app, if present and executable.
    fun findApplyTool(): File? {
        // If the property is not set, there is no helper to find.
        val dir = System.getProperty("compose.application.resources.dir") ?: return null
        val tool = File(dir, "tangle-apply-update")
        return tool.takeIf { it.isFile && it.canExecute() }
    }

    // Starts the apply-update helper (see findApplyTool) with this process's pid,
    // the target and staged bundles, the relaunch flag and the expected version.
    // Returns false if the helper is missing or could not be started.
    fun launchApply(targetApp: Path, stagedApp: Path, relaunch: Boolean, expectedVersion: String): Boolean {
        val tool = findApplyTool() ?: return false
        val command = listOf(
            tool.absolutePath,
            ProcessHandle.current().pid().toString(),
            targetApp.toAbsolutePath().toString(),
            stagedApp.toAbsolutePath().toString(),
            if (relaunch) "1" else "0",
            expectedVersion,
        )
        return try {
            UpdateShell.launchDetached(command)
            true
        } catch (error: Exception) {
            // Any start failure is reported as false, not thrown.
            false
        }
    }

    fun removePrevious(bundleParent: Path) {
        // For example, `/Applications/Tangle.app` becomes `/Applications/Tangle.app.previous`.
        deleteRecursively(bundleParent.resolveSibling("${bundleParent.fileName}.previous"))
    }
}
