/*
 * Backs up a cover through ArtworkUploadClient against a StandInBackend and checks that uploads
 * are deduplicated. Two clients signed in to the same account send the same bytes keyed by their
 * SHA-256 hex, and the second gets the same media key back. That key then serves the original
 * bytes from the backend URL. The backend is closed after each test.
 */
package com.velnoro.p3.platform.artwork.upload

import com.velnoro.stubs.backend.StandInBackend
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class ArtworkBackupJobTest {
    private val backend = StandInBackend()

    @AfterTest
    fun tearDown() = backend.close()

    @Test
    fun `covers are backed up once and can be read back by their media key`() = runBlocking {
        val cover = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        // This is the lowercase hex SHA-256 of the cover. backupArtwork returns a map from this
        // hash to the media key.
        val sha = MessageDigest.getInstance("SHA-256").digest(cover).joinToString("") { "%02x".format(it) }
        val laptop = ArtworkUploadClient(backend.http, backend.environment, backend.signIn("ola@example.org").tokens, backend.logger)

        val keys = laptop.backupArtwork(listOf(ArtworkData(sha, "image/png", cover))).getOrThrow()
        val key = keys.getValue(sha)
        // A second device holding the same cover finds it already present under the same key.
        val desktop = ArtworkUploadClient(backend.http, backend.environment, backend.signIn("ola@example.org").tokens, backend.logger)
        assertEquals(mapOf(sha to key), desktop.backupArtwork(listOf(ArtworkData(sha, "image/png", cover))).getOrThrow())

        // A GET on the key under the backend's base URL returns exactly the bytes that were
        // uploaded.
        assertContentEquals(cover, backend.http.get("${backend.url}/$key").readRawBytes())
    }
}
