package com.velnoro.p3.domain.update

import com.velnoro.p3.domain.update.UpdateUrls.isReleaseUrl
import java.security.MessageDigest

import kotlinx.serialization.json.Json

/** Where the manifest for [version] must live. */
fun releaseManifestUrl(version: String): String =
    "https://cdn.example/releases/$version/update-manifest.json"

/**
 * Turns a `latest.json` pointer into a verified plan for one install, fetching the
 * manifest and its detached signature through [fetch].
 *
 * The verification order is fixed:
 *
 * 1. **Is there a manifest?** No → [VerificationResult.Unsigned].
 * 2. **Is `manifestUrl` *this* version's release folder?** The URL is derived from the
 *    version and compared exactly.
 * 3. **Does the body hash match `manifestSha256`?** Only checked when a hash is given.
 * 4. **Does the detached signature verify against a trusted key?**
 * 5. **Is `manifest.version` X.Y.Z and equal to `latest.version`?**
 * 6. **Pick only the entry for this install.**
 */
fun resolve(
    info: LatestVersionInfo,
    kind: InstallKind,
    arch: UpdateArch?,
    fetch: (String) -> ByteArray,
    json: Json,
    keys: List<UpdatePublicKey>,
): VerificationResult {
    // A missing or blank manifest URL is not an error; it yields Unsigned.
    val manifestUrl = info.manifest?.takeIf { it.isNotBlank() }
        ?: return VerificationResult.Unsigned

    // Exact string match, so another version's folder, a query or any other host is rejected.
    if (manifestUrl != releaseManifestUrl(info.version)) {
        return VerificationResult.Rejected("Manifest URL is not the release folder of ${info.version}")
    }

    // A fetch failure becomes Rejected rather than escaping.
    val manifestBytes = try {
        fetch(manifestUrl)
    } catch (e: Exception) {
        return VerificationResult.Rejected(e.message ?: "Could not fetch the manifest")
    }

    // An absent or blank hash skips this check; hex case is ignored.
    info.manifestSha256?.takeIf { it.isNotBlank() }?.let { expected ->
        if (!sha256Hex(manifestBytes).equals(expected, ignoreCase = true)) {
            return VerificationResult.Rejected("Manifest hash does not match latest.json")
        }
    }

    val signatureText = try {
        // The signature lives beside the manifest with a .sig suffix.
        fetch("$manifestUrl.sig").decodeToString()
    } catch (e: Exception) {
        return VerificationResult.Rejected(e.message ?: "Could not fetch the signature")
    }

    // Verified over the raw bytes, so JSON is only parsed once they are signed.
    if (!UpdateSignature.verifyManifest(manifestBytes, signatureText, keys)) {
        return VerificationResult.Rejected("Manifest signature was rejected")
    }

    val manifest = try {
        json.decodeFromString(SignedUpdateManifest.serializer(), manifestBytes.decodeToString())
    } catch (e: Exception) {
        return VerificationResult.Rejected(e.message ?: "Manifest could not be read")
    }

    if (Version.parse(manifest.version) == null) {
        return VerificationResult.Rejected("Manifest version is not X.Y.Z")
    }
    // Keeps a validly signed manifest for another version from passing as this one.
    if (manifest.version != info.version) {
        return VerificationResult.Rejected("Manifest version ${manifest.version} is not ${info.version}")
    }

    return VerificationResult.Ready(
        manifest = manifest,
        bytes = manifestBytes,
        url = manifestUrl,
        plan = planFor(manifest, kind, arch),
    )
}

fun planFor(manifest: SignedUpdateManifest, kind: InstallKind, arch: UpdateArch?): UpdatePlan =
    when (kind) {
        InstallKind.MacDirect ->
            pickFile(manifest.updates.macos.enabled, pickMacFile(manifest, arch))

        InstallKind.LinuxDeb ->
            pickFile(manifest.updates.linux.enabled, pickLinuxFile(manifest, arch, deb = true))

        InstallKind.LinuxRpm ->
            pickFile(manifest.updates.linux.enabled, pickLinuxFile(manifest, arch, deb = false))

        InstallKind.Flatpak ->
            if (manifest.updates.flatpak.enabled) UpdatePlan.Flatpak else UpdatePlan.DownloadPage

        InstallKind.WindowsStore ->
            if (manifest.updates.windows.enabled && manifest.updates.windows.x64?.store == true) {
                UpdatePlan.WindowsStore
            } else {
                UpdatePlan.DownloadPage
            }

        InstallKind.MacAppStore,
        InstallKind.WindowsSideload,
        InstallKind.Unsupported -> UpdatePlan.DownloadPage
    }

private fun pickFile(enabled: Boolean, file: UpdateFile?): UpdatePlan =
    if (!enabled || file == null) {
        UpdatePlan.DownloadPage
    } else if (!isReleaseUrl(file.url)) {
        // A signed file must still point into the release folder.
        UpdatePlan.DownloadPage
    } else {
        UpdatePlan.File(file)
    }

private fun pickMacFile(manifest: SignedUpdateManifest, arch: UpdateArch?): UpdateFile? =
    when (arch) {
        null -> null // an unknown arch never falls back to another build
        UpdateArch.Arm64 -> manifest.updates.macos.arm64
        UpdateArch.X64 -> manifest.updates.macos.x64
    }

private fun pickLinuxFile(manifest: SignedUpdateManifest, arch: UpdateArch?, deb: Boolean): UpdateFile? {
    // An unknown arch or a missing arch entry ends at the download page.
    val pair = when (arch) {
        null -> null
        UpdateArch.Arm64 -> manifest.updates.linux.arm64
        // X64 maps onto the amd64 entry.
        UpdateArch.X64 -> manifest.updates.linux.amd64
    } ?: return null
    return if (deb) pair.deb else pair.rpm
}

private fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { it.hex() }

/**
 * Masking keeps negative bytes unsigned: -1 becomes ff, 10 becomes 0a.
 */
private fun Byte.hex(): String = "%02x".format(this.toInt() and 0xff)
