package com.velnoro.p3.domain.update

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

/**
 * Matched case-sensitively against the text after the last dot, so an upper-case extension gets
 * "download".
 */
private val PACKAGE_EXTENSIONS = setOf("zip", "deb", "rpm")

// Decides how starting an update proceeds for this install. App Store, Windows
// sideload and unsupported installs count as restricted. When busy, a restricted
// install or one that needs a move stops. Otherwise the App Store opens the store,
// a copy that needs moving asks for the move to Applications, other restricted
// installs go to the download page, and the rest continue.
internal fun beginGate(
    kind: InstallKind,
    busy: Boolean,
    needsMove: Boolean,
): UpdateBeginGate {
    val restricted = kind == InstallKind.MacAppStore ||
        kind == InstallKind.WindowsSideload ||
        kind == InstallKind.Unsupported
    // Busy is checked first, so a busy App Store install stops instead of opening the store. A
    // busy install that is neither restricted nor needs a move still continues.
    if (busy && (restricted || needsMove)) return UpdateBeginGate.Stop
    if (kind == InstallKind.MacAppStore) return UpdateBeginGate.OpenStore
    // This comes before the restricted check, so a Windows sideload or unsupported install that
    // needs a move is asked to move.
    if (needsMove) return UpdateBeginGate.MoveToApplications
    if (restricted) return UpdateBeginGate.DownloadPage
    return UpdateBeginGate.Continue
}

// A remote version is worth prompting for only if it differs from the one already
// acted on and is newer than the running version.
internal fun isCandidate(version: String, localVersion: String, previous: String?): Boolean =
    previous != version && Version.isNewerThan(version, localVersion)

// False only for the Mac App Store distribution.
internal fun isNotMacAppStore(source: String): Boolean =
    source != "desktop_mac_app_store"

// A recorded outcome applies to a measured version when it is that version,
// or the measured version is already newer.
internal fun matchesVersion(version: String, other: String): Boolean =
    version == other || Version.isNewerThan(version, other)

// The file name for a staged desktop download: a package only keeps its
// recognized extension (zip/deb/rpm); anything else gets the "download" extension.
internal fun stagedFileName(version: String, url: String): String {
    // Example: version "2.1" with a URL ending "/Tangle.deb" gives "Tangle-2.1.deb". A URL ending
    // "/latest" has no dot, so tail is empty and the name is "Tangle-2.1.download".
    val tail = url.substringAfterLast('/').substringAfterLast('.', "")
    val ext = if (tail in PACKAGE_EXTENSIONS) tail else "download"
    return "Tangle-$version.$ext"
}

// Removes a staged download's private directory, but only when the file sits in
// the staging directory this app created.
internal fun deleteStagingDirectory(filePath: String) {
    val dir = Path.of(filePath).parent ?: return
    if (dir.fileName?.toString() != ".tangle-update-staging") return
    deleteRecursively(dir)
}

// Symlink-safe recursive delete: a symlinked directory is removed as a link, never
// descended into.
internal fun deleteRecursively(path: Path) {
    // Checked before exists, because exists follows links and would skip a dangling link.
    if (Files.isSymbolicLink(path)) {
        Files.deleteIfExists(path)
        return
    }
    if (!Files.exists(path)) return
    // Reverse order puts entries before their parent directory, so each directory is empty when it
    // is deleted. use closes the walk stream.
    Files.walk(path).use { stream -> stream.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
}
