package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.RekordboxContentInsert
import com.velnoro.platform.rekordbox.RekordboxStreamingUri
import com.velnoro.platform.rekordbox.live.RekordboxLiveUploader
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.nio.file.Path
import java.nio.file.Paths
import java.sql.Connection
import java.sql.SQLException
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JdbcRekordboxDataProvider(
    private val liveClient: RekordboxLiveWriter,
    private val settings: Logger2,
    /** Read tags from an audio file. */
    private val tagReader: (absolutePath: String) -> Map<String, Any>,
    /** Read filesystem timestamps for an audio file. */
    private val fileLoader: (absolutePath: String) -> FileTimestamps,
    /** Stat the size of an audio file on disk. */
    private val fileSizeReader: (absolutePath: String) -> Long,
    /** Read audio technical params from an audio file. */
    private val trackReader: (absolutePath: String) -> RekordboxAudioFileInfo,
    /** Write bytes to a file under a directory. Returns the filename written. */
    private val fileWriter: (outputDir: Path, fileName: String, bytes: ByteArray) -> String,
) : RekordboxDataProvider {

    private var connection: Connection? = null
    private var liveSession: RekordboxLiveUploader? = null

    private var masterDbPath: String? = null

    /**
     * Returns the djmdContent ID for content.folderPath: the existing one if that path is already
     * stored, the new one on success, or null when an SQLException aborts the insert. Throws if no
     * connection is open.
     */
    private suspend fun insertContent2(content: RekordboxContentInsert): String? =
        withContext(Dispatchers.IO) {
            stopLiveSession()

            val conn = connection!!
            // Deduplicates by FolderPath, so inserting the same path again creates no second row.
            val existingId = tagExists(conn, content.folderPath)
            if (existingId != null) return@withContext existingId

            val uploader = liveSession
            // Lookup rows created by findOrInsertByName are collected here only in live mode, so
            // they can be uploaded in one batch with the content row.
            val liveItems = if (uploader != null) mutableListOf<Any>() else null
            // Saved so the finally block can restore the caller's auto-commit mode after this
            // method switches it off.
            val wasAutoCommit = connection?.autoCommit ?: true

            var writtenArtwork: Pair<Path, String>? = null

            try {
                // In direct mode the artist, album, genre, label, key and content rows share one
                // transaction, so a failure rolls them all back together.
                if (uploader == null) connection?.autoCommit = false

                val id = generateUniqueId(connection!!)
                val uuid = UUID.randomUUID().toString()
                val rbCreatedAt = RekordboxRows.getCurrentTimestamp()
                val (masterDbId, deviceId) = resolveDatabaseIds(connection!!)
                val rbLocalUsn = getMaxUsn(connection!!, "djmdContent")
                // UTC calendar date, so the value does not depend on the host time zone. It is
                // also passed to localFileDefaults for local files.
                val stockDate = ZonedDateTime.now(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

                val streamingInfo = RekordboxStreamingUri.parse(content.folderPath)
                val metadata = if (streamingInfo == null) {
                    // An unreadable file leaves metadata null rather than failing the insert. The
                    // track then just gets no embedded artwork.
                    runCatching { trackReader(content.folderPath) }.getOrNull()
                } else null
                val localMeta = if (streamingInfo != null) {
                    localFileDefaults(content.folderPath)
                } else {
                    localFileDefaults(content, stockDate)
                }

                // Write album art to contents directory
                val contentsDir = masterDbPath?.let { Paths.get(it).parent }
                // Embedded artwork takes priority. An http(s) image is downloaded only when there
                // is none, and a failed download is ignored.
                val artworkBytes = metadata?.artwork
                    ?: content.imagePath?.takeIf { it.startsWith("http") }?.let {
                        runCatching { bytesReader(it) }.getOrNull()
                    }
                val artworkFile = if (contentsDir != null && artworkBytes != null) {
                    // The artwork file is named by the row UUID. A failed write leaves artworkFile
                    // null, and ImagePath then falls back.
                    runCatching { fileWriter(contentsDir, uuid, artworkBytes) }.getOrNull()
                } else null
                // Recorded only after a successful write, so the failure paths delete only a file
                // this call created.
                writtenArtwork = if (artworkFile != null) Pair(contentsDir!!, uuid) else null

                // Resolve FK IDs (creates new records if needed)
                val artistId = content.artistName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdArtist", it, liveItems) }
                val albumId = content.albumName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdAlbum", it, liveItems) }
                val genreId = content.genreName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdGenre", it, liveItems) }
                val labelId = content.labelName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdLabel", it, liveItems) }
                // Unlike the other lookups, a missing key is stored as "0", not "".
                val keyId = content.keyName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdKey", it, liveItems) }
                    ?: "0"

                // Column order follows insertion order. ImagePath uses the written artwork, else a
                // /PIONEER/ path, else "". A local file whose textReader result is null gets a
                // random non-negative rb_file_id: the mask clears the sign bit, so -5 becomes
                // 2147483643.
                val values = linkedMapOf<String, Any?>(
                    "ID" to id,
                    "FolderPath" to content.folderPath,
                    "FileNameL" to content.fileNameLong,
                    "FileNameS" to "",
                    "Title" to content.title,
                    "ArtistID" to (artistId ?: ""),
                    "AlbumID" to (albumId ?: ""),
                    "GenreID" to (genreId ?: ""),
                    "BPM" to content.bpmHundredths,
                    "Length" to content.durationSeconds,
                    "TrackNo" to 0,
                    "BitRate" to localMeta.bitRate,
                    "BitDepth" to localMeta.bitDepth,
                    "Commnt" to (content.comments ?: ""),
                    "FileType" to localMeta.fileType,
                    "Rating" to content.starRating,
                    "ReleaseYear" to (localMeta.releaseYear ?: 0),
                    "RemixerID" to "",
                    "LabelID" to (labelId ?: ""),
                    "OrgArtistID" to if (streamingInfo != null) (artistId ?: "") else "",
                    "KeyID" to keyId,
                    "StockDate" to stockDate,
                    "ColorID" to (content.colorId ?: 0).toString(),
                    "DJPlayCount" to 0,
                    "ImagePath" to (artworkFile ?: content.imagePath?.takeIf { it.startsWith("/PIONEER/") } ?: ""),
                    "MasterDBID" to (masterDbId ?: ""),
                    "MasterSongID" to id,
                    "AnalysisDataPath" to "",
                    "SearchStr" to "",
                    "FileSize" to localMeta.fileSize,
                    "DiscNo" to 0,
                    "ComposerID" to "",
                    "Subtitle" to "",
                    "SampleRate" to localMeta.sampleRate,
                    "DisableQuantize" to "",
                    "Analysed" to 0,
                    "ReleaseDate" to "",
                    "DateCreated" to localMeta.dateCreated,
                    "ContentLink" to localMeta.contentLink,
                    "Tag" to "",
                    "ModifiedByRBM" to "",
                    "HotCueAutoLoad" to "on",
                    "DeliveryControl" to localMeta.deliveryControl,
                    "DeliveryComment" to "",
                    "CueUpdated" to "",
                    "AnalysisUpdated" to "",
                    "TrackInfoUpdated" to "",
                    "Lyricist" to "",
                    "ISRC" to "",
                    "SamplerTrackInfo" to 0,
                    "SamplerPlayOffset" to 0,
                    "SamplerGain" to 0.0f,
                    "VideoAssociate" to "0",
                    "LyricStatus" to 0,
                    "ServiceID" to 0,
                    "OrgFolderPath" to "",
                    "Reserved1" to "",
                    "Reserved2" to "",
                    "Reserved3" to "",
                    "Reserved4" to "",
                    "ExtInfo" to localMeta.extInfo,
                    "rb_file_id" to if (streamingInfo != null) "0" else (textReader(content.folderPath) ?: Random.nextInt().and(0x7FFFFFFF).toString()),
                    "DeviceID" to (deviceId ?: ""),
                    "rb_LocalFolderPath" to "",
                    "SrcID" to "",
                    "SrcTitle" to "",
                    "SrcArtistName" to "",
                    "SrcAlbumName" to "",
                    "SrcLength" to "",
                    "UUID" to uuid,
                    "rb_data_status" to 0,
                    "rb_local_data_status" to 0,
                    "rb_local_deleted" to 0,
                    "rb_local_synced" to 0,
                    "usn" to null,
                    "rb_local_usn" to rbLocalUsn,
                    "created_at" to rbCreatedAt,
                    "updated_at" to rbCreatedAt,
                )

                // In direct mode the row is committed here. In live mode nothing is written
                // through the connection; the collected lookup items and this row are submitted
                // together.
                if (uploader == null) {
                    insertRow(connection!!, "djmdContent", values)
                    connection?.commit()
                } else {
                    val allItems = (liveItems ?: emptyList()) + createLiveRequest("djmdContent", values)
                    uploader.submitItems(allItems)
                    liveClient.confirmWrite(id)
                }

                settings.infoWithThrowable("JdbcRekordboxDataProvider") { insertedMessage(id, content) }

                id
            } catch (e: SQLException) {
                // Only direct mode has an open transaction to roll back.
                if (uploader == null) connection?.rollback()
                val (dir, fname) = writtenArtwork ?: (null to null)
                if (dir != null && fname != null) {
                    deleteArtwork(dir, fname)
                }
                settings.errorWithThrowable("JdbcRekordboxDataProvider", e) { failedMessage(content, e) }
                null
            } catch (e: Throwable) {
                // Remove the artwork written for this row before propagating
                writtenArtwork?.let { (dir, fname) -> deleteArtwork(dir, fname) }
                // Non-SQL failures are rethrown after the artwork cleanup. Only SQLException is
                // logged and turned into null.
                throw e
            } finally {
                // Restored only in direct mode, because live mode never changed auto-commit.
                if (uploader == null) connection?.autoCommit = wasAutoCommit
            }
        }

    private fun insertedMessage(id: String, content: RekordboxContentInsert): String {
        return "Inserted djmdContent ID=$id for path=${content.folderPath}"
    }

    private fun failedMessage(content: RekordboxContentInsert, e: SQLException): String {
        return "Failed to insert djmdContent for ${content.folderPath}: ${e.message}"
    }

}
