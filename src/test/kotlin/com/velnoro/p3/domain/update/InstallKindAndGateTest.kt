/*
 * Table-style checks of the updater's decisions. InstallClassifier maps install facts to an
 * InstallKind and architecture names to an UpdateArch, and beginGate picks what starting an update
 * does from the install kind, a busy flag and a pending move. The last test runs a real shell
 * command through UpdateShell.runProcess.
 */
package com.velnoro.p3.domain.update

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class InstallKindAndGateTest {
    /**
     * A Linux install with no package, no Flatpak and no Mac or Windows markers. Each case below
     * copies it and changes only the facts it tests.
     */
    private val plain = InstallProbeFacts(
        osName = "Linux",
        osArch = "amd64",
        flatpakInfo = null,
        distributionChannel = "desktop_direct",
        macSandbox = false,
        bundlePath = null,
        bundleParentWritable = false,
        windowsPackageIdentity = null,
        windowsStoreSignature = false,
        linuxPackage = null,
    )

    @Test
    fun `install facts classify in the documented order`() {
        assertEquals(InstallKind.Unsupported, InstallClassifier.classify(plain))
        assertEquals(InstallKind.LinuxDeb, InstallClassifier.classify(plain.copy(linuxPackage = "deb:tangle")))
        assertEquals(InstallKind.LinuxRpm, InstallClassifier.classify(plain.copy(linuxPackage = "rpm:tangle")))
        // A Debian package under another name is not taken as this program's package.
        assertEquals(InstallKind.Unsupported, InstallClassifier.classify(plain.copy(linuxPackage = "deb:other")))
        // Flatpak wins over a package, by the name= line of its info file.
        val flatpak = "[Application]\nname=music.tangle.Tangle\nruntime=x\n"
        // The Flatpak is recognised from the name= line of its info file, even though a Debian
        // package is also present.
        assertEquals(InstallKind.Flatpak, InstallClassifier.classify(plain.copy(flatpakInfo = flatpak, linuxPackage = "deb:tangle")))
        // Sandbox or store channel means Mac App Store even from a writable bundle.
        val bundle = plain.copy(osName = "Mac OS X", bundlePath = "/Applications/Tangle.app", bundleParentWritable = true)
        // A bundle in a writable parent, with no sandbox and the direct channel, counts as a
        // direct Mac install.
        assertEquals(InstallKind.MacDirect, InstallClassifier.classify(bundle))
        assertEquals(InstallKind.MacAppStore, InstallClassifier.classify(bundle.copy(macSandbox = true)))
        assertEquals(InstallKind.MacAppStore, InstallClassifier.classify(bundle.copy(distributionChannel = "desktop_mac_app_store")))
        // A read-only or translocated bundle is not updated in place.
        assertEquals(InstallKind.Unsupported, InstallClassifier.classify(bundle.copy(bundleParentWritable = false)))
        assertEquals(
            InstallKind.Unsupported,
            InstallClassifier.classify(bundle.copy(bundlePath = "/private/var/folders/AppTranslocation/X/d/Tangle.app")),
        )
        // A package identity with no store signature counts as sideloaded, and adding the
        // signature makes it a Store install.
        val windows = plain.copy(osName = "Windows 11", windowsPackageIdentity = "TangleMusic.TangleMusic")
        assertEquals(InstallKind.WindowsSideload, InstallClassifier.classify(windows))
        assertEquals(InstallKind.WindowsStore, InstallClassifier.classify(windows.copy(windowsStoreSignature = true)))
    }

    @Test
    fun `both spellings of each architecture are recognised`() {
        assertEquals(UpdateArch.Arm64, InstallClassifier.parseArch("aarch64"))
        assertEquals(UpdateArch.Arm64, InstallClassifier.parseArch("ARM64"))
        assertEquals(UpdateArch.X64, InstallClassifier.parseArch("x86_64"))
        assertEquals(UpdateArch.X64, InstallClassifier.parseArch("amd64"))
        // A 32-bit name maps to no architecture.
        assertEquals(null, InstallClassifier.parseArch("x86"))
    }

    @Test
    fun `starting an update is gated by install kind, busy state and a pending move`() {
        assertEquals(UpdateBeginGate.Continue, beginGate(InstallKind.LinuxDeb, busy = false, needsMove = false))
        // Being busy alone does not stop a direct Mac install, but busy together with a pending
        // move does, and busy stops the App Store kind.
        assertEquals(UpdateBeginGate.Continue, beginGate(InstallKind.MacDirect, busy = true, needsMove = false))
        assertEquals(UpdateBeginGate.Stop, beginGate(InstallKind.MacDirect, busy = true, needsMove = true))
        assertEquals(UpdateBeginGate.Stop, beginGate(InstallKind.MacAppStore, busy = true, needsMove = false))
        // Without being busy, a pending move leads to OpenStore for the App Store kind and to
        // MoveToApplications for the direct and unsupported kinds.
        assertEquals(UpdateBeginGate.OpenStore, beginGate(InstallKind.MacAppStore, busy = false, needsMove = true))
        assertEquals(UpdateBeginGate.MoveToApplications, beginGate(InstallKind.MacDirect, busy = false, needsMove = true))
        assertEquals(UpdateBeginGate.MoveToApplications, beginGate(InstallKind.Unsupported, busy = false, needsMove = true))
        assertEquals(UpdateBeginGate.DownloadPage, beginGate(InstallKind.WindowsSideload, busy = false, needsMove = false))
    }

    @Test
    fun `a probe command with a long output ends with its output instead of timing out`() {
        // Needs sh and seq on the path. 50,000 numbered lines have to come back in full with exit
        // code 0 inside the 5-second limit.
        val result = UpdateShell.runProcess(listOf("sh", "-c", "seq 1 50000"), timeoutSeconds = 5)
        assertEquals(0, result.exitCode)
        assertEquals(50000, result.output.lines().count { it.isNotEmpty() })
    }
}
