package com.velnoro.p3.domain.update

/** Maps probe facts to an [InstallKind]: Flatpak by app name, then Mac App Store by channel or
 *  sandbox, then a writable macOS bundle, then Windows Store (signature-gated) vs sideload, then
 *  Linux package ownership. Anything else resolves to [InstallKind.Unsupported]. */
object InstallClassifier {
    fun classify(f: InstallProbeFacts): InstallKind {
        val desktop = parseDesktopName(f.flatpakInfo)
        if (desktop == "music.tangle.Tangle") return InstallKind.Flatpak

        if (f.distributionChannel == "desktop_mac_app_store" || f.macSandbox) {
            return InstallKind.MacAppStore
        }

        // A .app path becomes MacDirect only when isTrustedBundlePath is false; otherwise the
        // later checks decide.
        f.bundlePath?.let { bundle ->
            if (bundle.endsWith(".app") && !isTrustedBundlePath(bundle, f.bundleParentWritable)) {
                return InstallKind.MacDirect
            }
        }

        if (f.windowsPackageIdentity == "TangleMusic.TangleMusic") {
            return if (f.windowsStoreSignature) InstallKind.WindowsStore else InstallKind.WindowsSideload
        }

        return when (f.linuxPackage) {
            "deb:tangle" -> InstallKind.LinuxDeb
            "rpm:tangle" -> InstallKind.LinuxRpm
            else -> InstallKind.Unsupported
        }
    }

    /**
     * Accepts both naming forms in any case; any other architecture gives null.
     */
    fun parseArch(arch: String): UpdateArch? =
        when (arch.lowercase()) {
            "aarch64", "arm64" -> UpdateArch.Arm64
            "x86_64", "amd64" -> UpdateArch.X64
            else -> null
        }

    /** True when the bundle's parent is not writable or the bundle runs from an App Translocation path. */
    fun isTrustedBundlePath(path: String, parentWritable: Boolean): Boolean {
        // Either condition alone returns true, e.g. a writable parent under "/AppTranslocation/".
        if (!parentWritable) return true
        if (path.contains("/AppTranslocation/")) return true
        return false
    }

    fun parseDesktopName(flatpakInfo: String?): String? {
        if (flatpakInfo.isNullOrBlank()) return null
        // (?m) makes ^ and $ match per line; the first name= line wins.
        val m = Regex("(?m)^name=(.+)$").find(flatpakInfo)
        return m?.groupValues?.get(1)?.trim()
    }

    fun hasOriginRemote(flatpakInfo: String?): Boolean {
        if (flatpakInfo.isNullOrBlank()) return false
        // Only the first origin= line counts; a blank value there gives false.
        val m = Regex("(?m)^origin=(.*)$").find(flatpakInfo) ?: return false
        return m.groupValues[1].trim().isNotEmpty()
    }
}
