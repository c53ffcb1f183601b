package com.velnoro.domain.sound

import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Downloads the Essentia Discogs-EffNet ONNX embedding model on first use.
 *
 * The model is fetched from [downloadUrl] into [directory], then verified against
 * [expectedSha256] before it is handed out.
 */
class SoundModelDownloader(
    private val directory: File = File(TangleDirectoryResolver.tangleDataDir(), "models"),
    private val downloadUrl: String = DEFAULT_DOWNLOAD_URL,
    private val expectedSha256: String = DEFAULT_SHA256,
    private val fileName: String = MODEL_FILE,
) {

    /**
     * Serializes ensureModel so two concurrent callers never write the same .part file or race on
     * the final move.
     */
    private val mutex = Mutex()

    /** The on-device location of the model file. */
    fun getModelFile(): File = File(directory, fileName)

    /**
     * Ensure the model is present and checksum-verified, returning its file; download it
     * only if absent or not matching the checksum.
     *
     * A wrong checksum on the download throws and deletes the partial file.
     */
    suspend fun ensureModel(): File = mutex.withLock {
        withContext(Dispatchers.IO) {
            val modelFile = getModelFile()
            // The whole file is hashed on every call; a stale or corrupt model fails the check and
            // is downloaded again.
            if (modelFile.isFile && computeSha256(modelFile) == expectedSha256) {
                return@withContext modelFile // already present + verified
            }
            directory.mkdirs()
            val tempDownload = File(directory, "$fileName.part")
            try {
                downloadTo(tempDownload)
                val actual = computeSha256(tempDownload)
                if (actual != expectedSha256) {
                    throw IOException("Sound model checksum mismatch (got $actual)")
                }
                // Runs only after the checksum matches, and the move is atomic, so the model file
                // is never seen half-written.
                Files.move(
                    tempDownload.toPath(),
                    modelFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (t: Throwable) {
                // Throwable also covers coroutine cancellation, so a cancelled or failed download
                // never leaves a partial file behind.
                tempDownload.delete()
                throw t
            }
            tempDownload.delete()
            modelFile
        }
    }

    private suspend fun downloadTo(target: File) {
        val connection = URL(downloadUrl).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        // Milliseconds: 15 s to connect, then 60 s allowed between reads, with no overall limit.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.connect()
        try {
            // Any status other than 200 fails, including a redirect that was not followed.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} fetching the sound model")
            }
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        // Cooperative cancellation: a mid-download cancel stops here.
                        coroutineContext.ensureActive()
                        output.write(buffer, 0, read)
                        read = input.read(buffer)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256, so the
        // expected value must also be lowercase.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val MODEL_FILE = "discogs-effnet-bsdynamic-1.onnx"

        /** Essentia model download location. */
        const val DEFAULT_DOWNLOAD_URL =
            "https://essentia.upf.edu/models/feature-extractors/discogs-effnet/$MODEL_FILE"

        /** Pinned SHA-256 of `discogs-effnet-bsdynamic-1.onnx`; any mismatch fails the download. */
        const val DEFAULT_SHA256 =
            "a280825b334797cf677939db8cd5762c0392aedd0ca6415dbc1cd083f045e43c"
    }
}
