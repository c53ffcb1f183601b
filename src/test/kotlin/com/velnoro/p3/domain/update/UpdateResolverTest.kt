/*
 * Exercises the update path end to end. HttpUpdateChecker reads latest.json through a MockEngine,
 * then resolve fetches the release manifest and its .sig from an in-memory map of URL to bytes,
 * checks them against the trusted key list and picks an UpdatePlan for the install kind and arch.
 * Each test signs its bodies with a freshly generated Ed25519 key, and the trusted list passed to
 * resolve holds only that key. The remaining tests pin down the signature text format, which
 * versions count as candidates, version parsing, and cleanup when a portal update script gives no
 * result.
 */
package com.velnoro.p3.domain.update

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import kotlin.io.path.listDirectoryEntries
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class UpdateResolverTest {
    /**
     * Unknown keys are ignored, so extra fields such as notes in latest.json don't fail decoding.
     * The same instance goes to both the checker and resolve.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** A test key pair and its trusted-key entry, made here and passed as `keys`. */
    private class TestKey {
        /**
         * Every TestKey generates a new pair, so a second TestKey() is a key the resolver was
         * never told to trust.
         */
        val pair: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The X.509 form of an Ed25519 key is a 12-byte header followed by the 32 raw key bytes.
        val raw: ByteArray = pair.public.encoded.takeLast(32).toByteArray()
        /**
         * The key id is the lowercase hex SHA-256 of the 32 raw key bytes, which makes it 64
         * characters. sign writes it as the first line of the signature text.
         */
        val id: String = hex(MessageDigest.getInstance("SHA-256").digest(raw))
        val trusted = UpdatePublicKey(id = id, rawPublicKey = hex(raw))

        /**
         * Returns the two-line text a .sig file holds. The first line is the key id. The second is
         * the lowercase hex of the 64-byte Ed25519 signature over body, 128 characters. Each line
         * ends in a newline.
         */
        fun sign(body: ByteArray): String {
            val sig = Signature.getInstance("Ed25519").run {
                initSign(pair.private)
                update(body)
                sign()
            }
            return "$id\n${hex(sig)}\n"
        }
    }

    /**
     * This is the one key resolveWith trusts; every call passes only key.trusted.
     */
    private val key = TestKey()

    /**
     * Builds a manifest with a deb for linux amd64 and a zip for macos arm64, and with flatpak
     * enabled; it has no other platform entries. By default debUrl lies inside this version's
     * release folder, and one test overrides it with a URL on another host.
     */
    private fun manifest(version: String, debUrl: String = "https://cdn.example/releases/$version/tangle_amd64.deb") =
        """
        {"version":"$version","published_at":"2026-12-01T00:00:00Z",
         "updates":{
           "linux":{"enabled":true,"amd64":{"deb":{"url":"$debUrl","sha256":"${"a".repeat(64)}","size":1234}}},
           "macos":{"enabled":true,"arm64":{"url":"https://cdn.example/releases/$version/Tangle-arm64.zip","sha256":"${"b".repeat(64)}","size":99}},
           "flatpak":{"enabled":true}
         }}
        """.trimIndent().encodeToByteArray()

    /**
     * Serves the body at the version's manifest URL and, at the same URL plus .sig, signer's
     * signature over that exact body. Replacing either entry afterwards breaks the match.
     */
    private fun server(version: String, body: ByteArray, signer: TestKey = key): Map<String, ByteArray> {
        val url = releaseManifestUrl(version)
        return mapOf(url to body, "$url.sig" to signer.sign(body).encodeToByteArray())
    }

    /**
     * manifest defaults to the release URL of the same version. A null sha means latest.json gives
     * no manifest hash.
     */
    private fun latest(version: String, manifest: String? = releaseManifestUrl(version), sha: String? = null) =
        LatestVersionInfo(version = version, publishedAt = "2026-12-01T00:00:00Z", manifest = manifest, manifestSha256 = sha)

    /**
     * Any URL missing from files makes the fetch lambda throw an IOException, so a missing
     * manifest or .sig reaches resolve as a failed download.
     */
    private fun resolveWith(
        info: LatestVersionInfo,
        files: Map<String, ByteArray>,
        kind: InstallKind = InstallKind.LinuxDeb,
        arch: UpdateArch? = UpdateArch.X64,
    ) = resolve(info, kind, arch, { url -> files[url] ?: throw java.io.IOException("404 $url") }, json, listOf(key.trusted))

    /** The update server's `latest.json`, answered by a MockEngine. */
    private fun checker(status: HttpStatusCode, latestJson: String) = HttpUpdateChecker(
        HttpClient(MockEngine { request ->
            assertEquals(LATEST_URL, request.url.toString())
            // Each request must target LATEST_URL and gets the given status and body. The
            // installed version the checker compares against is 1.4.2.
            respond(latestJson, status)
        }),
        json,
        "1.4.2",
        LATEST_URL,
    )

    @Test
    fun `a newer signed release is found and resolves to the file for this install`() {
        val body = manifest("1.5.0")
        // The hash is uppercased, so this test requires resolve to accept manifest_sha256 in
        // upper-case hex.
        val sha = hex(MessageDigest.getInstance("SHA-256").digest(body)).uppercase()
        val latestJson = """{"version":"1.5.0","published_at":"2026-12-01T00:00:00Z",
            "manifest":"${releaseManifestUrl("1.5.0")}","manifest_sha256":"$sha","notes":"n"}"""

        val found = runBlocking { checker(HttpStatusCode.OK, latestJson).checkForUpdate() }
        val info = assertIs<UpdateCheckResult.UpdateAvailable>(found).info
        // A previous of null means no version was offered before, so only the 1.5.0 > 1.4.2
        // comparison decides.
        assertTrue(isCandidate(info.version, "1.4.2", previous = null))

        // The manifest and .sig are served at the URL that latest.json names, and the body matches
        // its hash.
        val result = resolveWith(info, server("1.5.0", body))

        val ready = assertIs<VerificationResult.Ready>(result)
        assertEquals("1.5.0", ready.manifest.version)
        val plan = assertIs<UpdatePlan.File>(ready.plan)
        // For LinuxDeb on X64 the plan takes the deb entry under linux amd64, and its url and size
        // come straight from the manifest.
        assertEquals("https://cdn.example/releases/1.5.0/tangle_amd64.deb", plan.file.url)
        assertEquals(1234L, plan.file.size)
    }

    @Test
    fun `the check reports no update for an equal or older release and an error for a bad answer`() {
        fun latest(v: String) = """{"version":"$v","published_at":"2026-12-01T00:00:00Z"}"""
        // An equal version and an older one both give NoUpdate carrying the version the server
        // reported.
        assertEquals(UpdateCheckResult.NoUpdate("1.4.2"), runBlocking { checker(HttpStatusCode.OK, latest("1.4.2")).checkForUpdate() })
        assertEquals(UpdateCheckResult.NoUpdate("1.3.9"), runBlocking { checker(HttpStatusCode.OK, latest("1.3.9")).checkForUpdate() })
        // A 500 answer with a non-JSON body yields Error rather than throwing out of
        // checkForUpdate.
        assertIs<UpdateCheckResult.Error>(runBlocking { checker(HttpStatusCode.InternalServerError, "oops").checkForUpdate() })
    }

    @Test
    fun `manifests that fail a verification step are rejected`() {
        val body = manifest("1.5.0")
        // Signed with a key that is not trusted.
        assertIs<VerificationResult.Rejected>(resolveWith(latest("1.5.0"), server("1.5.0", body, TestKey())))
        // Body changed after signing.
        val tampered = server("1.5.0", body) + (releaseManifestUrl("1.5.0") to manifest("1.5.1"))
        // The + replaces the manifest entry with a 1.5.1 body but keeps the .sig made over the
        // 1.5.0 body.
        assertIs<VerificationResult.Rejected>(resolveWith(latest("1.5.0"), tampered))
        // A validly signed manifest of an older version served as the latest one.
        val older = manifest("1.4.0")
        // The signature is valid for this body, so the rejection can only come from the manifest's
        // version 1.4.0 differing from the 1.5.0 that latest.json asked for.
        assertIs<VerificationResult.Rejected>(
            resolveWith(latest("1.5.0"), mapOf(releaseManifestUrl("1.5.0") to older, releaseManifestUrl("1.5.0") + ".sig" to key.sign(older).encodeToByteArray()))
        )
        // Manifest outside this version's release folder.
        assertIs<VerificationResult.Rejected>(
            resolveWith(latest("1.5.0", manifest = "https://cdn.example/releases/1.4.0/update-manifest.json"), server("1.4.0", body))
        )
        // Hash in latest.json does not match the body.
        assertIs<VerificationResult.Rejected>(resolveWith(latest("1.5.0", sha = "0".repeat(64)), server("1.5.0", body)))
        // Signature file missing.
        assertIs<VerificationResult.Rejected>(resolveWith(latest("1.5.0"), mapOf(releaseManifestUrl("1.5.0") to body)))
        // Not X.Y.Z, even though signed.
        val odd = manifest("1.5")
        // latest.json and the manifest agree on 1.5 and the signature is valid, so the rejection
        // comes from the version format alone.
        assertIs<VerificationResult.Rejected>(resolveWith(latest("1.5"), server("1.5", odd)))
    }

    @Test
    fun `a latest json without a manifest is unsigned`() {
        // A blank manifest field counts as no manifest, and the result is Unsigned. emptyMap makes
        // any fetch throw, so this also shows nothing was fetched.
        assertEquals(VerificationResult.Unsigned, resolveWith(latest("1.5.0", manifest = " "), emptyMap()))
    }

    @Test
    fun `the plan falls back to the download page unless a release file fits this install`() {
        // One signed 1.5.0 manifest is shared by every plan call below.
        val files = server("1.5.0", manifest("1.5.0"))
        fun plan(kind: InstallKind, arch: UpdateArch?) =
            assertIs<VerificationResult.Ready>(resolveWith(latest("1.5.0"), files, kind, arch)).plan

        // MacDirect on Arm64 matches the macos arm64 zip, so the plan is a file.
        assertIs<UpdatePlan.File>(plan(InstallKind.MacDirect, UpdateArch.Arm64))
        // No x64 mac build, no arm64 linux entry, unknown arch, rpm not offered.
        assertEquals(UpdatePlan.DownloadPage, plan(InstallKind.MacDirect, UpdateArch.X64))
        assertEquals(UpdatePlan.DownloadPage, plan(InstallKind.LinuxDeb, UpdateArch.Arm64))
        assertEquals(UpdatePlan.DownloadPage, plan(InstallKind.LinuxDeb, null))
        assertEquals(UpdatePlan.DownloadPage, plan(InstallKind.LinuxRpm, UpdateArch.X64))
        // Flatpak installs get their own plan when flatpak is enabled, with no arch needed.
        assertEquals(UpdatePlan.Flatpak, plan(InstallKind.Flatpak, null))
        // Windows is disabled in the manifest; store installs go to the page.
        assertEquals(UpdatePlan.DownloadPage, plan(InstallKind.WindowsStore, UpdateArch.X64))
        assertEquals(UpdatePlan.DownloadPage, plan(InstallKind.MacAppStore, UpdateArch.Arm64))

        // A signed entry pointing outside the release folder is not used.
        val foreign = server("1.5.0", manifest("1.5.0", debUrl = "https://cdn.example.org/releases/1.5.0/x.deb"))
        // The manifest itself is valid, so the result stays Ready. Only the plan drops to
        // DownloadPage, because the deb URL is on a different host.
        assertEquals(
            UpdatePlan.DownloadPage,
            assertIs<VerificationResult.Ready>(resolveWith(latest("1.5.0"), foreign)).plan,
        )
    }

    @Test
    fun `signature text must be a key id line and a lowercase hex signature line`() {
        val body = manifest("1.5.0")
        val signed = key.sign(body)
        // CRLF line ends are accepted as well as LF.
        assertTrue(UpdateSignature.verifyManifest(body, signed.replace("\n", "\r\n"), listOf(key.trusted)))
        // Uppercasing turns both the key id and the signature hex to upper case, and that text
        // fails; only lowercase hex verifies.
        assertEquals(false, UpdateSignature.verifyManifest(body, signed.uppercase(), listOf(key.trusted)))
        // The key id line alone, with no signature line, fails.
        assertEquals(false, UpdateSignature.verifyManifest(body, signed.lines().first(), listOf(key.trusted)))
    }

    @Test
    fun `only a newer version that was not already offered is a candidate`() {
        assertEquals(false, isCandidate("1.5.0", "1.5.0", null))
        assertEquals(false, isCandidate("1.4.9", "1.5.0", null))
        // A previous equal to the latest version means it was already offered, so it is not
        // offered again.
        assertEquals(false, isCandidate("1.5.0", "1.4.0", previous = "1.5.0"))
        // Parts compare as numbers, so 1.10.0 is newer than both 1.9.3 and 1.9.9, where string
        // order would put it first.
        assertTrue(isCandidate("1.10.0", "1.9.3", previous = "1.9.9"))
        // A suffix after the patch number makes the version no candidate even though its numbers
        // are higher.
        assertEquals(false, isCandidate("1.6.0-beta", "1.5.0", null))
        assertEquals(null, Version.parse("v1.2.3"))
        // Parsing rejects a leading v and an oversized part by returning null rather than
        // throwing.
        assertEquals(null, Version.parse("1.2.99999999999"))
    }

    @Test
    fun `a portal update whose script run times out leaves no script in the download folder`() {
        val dir = Files.createTempDirectory("portal-update")
        // run stands in for the command runner. A three-element command, the probe, exits 0, and
        // any other command returns null as a timeout would. downloadDirectory points at the temp
        // dir so the test can see what stays behind.
        val updated = PortalUpdater.runPortalUpdate(
            // The gi probe passes; the script run itself gives no result, as on a timeout.
            run = { command, _ -> if (command.size == 3) CommandResult(0, "") else null },
            downloadDirectory = { dir },
        )
        assertEquals(false, updated)
        // Any script written for the run must be gone even though the run gave no result.
        assertEquals(emptyList(), dir.listDirectoryEntries())
    }

    private companion object {
        const val LATEST_URL = "https://downloads.example/latest.json"

        /**
         * Writes two lowercase hex digits per byte. The 0xff mask keeps a negative byte such as
         * -128 printing as 80 rather than a sign-extended ffffff80.
         */
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
