/*
 * Exercises RekordboxGateway and RekordboxBackups against a SQLite library built in a temp folder
 * with only the tables and columns they touch. Gateway tests take the gateway and
 * PreferencesRepository from a ProgramGraph whose HTTP engine answers every request with 404. They
 * store the library path in preferences and must connect before any read or write. The db helper
 * opens a separate JDBC connection to check what actually landed in the file. The backup tests
 * drive RekordboxBackups directly with lambdas for the app-data folder and the library path. They
 * keep the library in WAL mode to check that rows not yet checkpointed travel with backup and
 * restore.
 */
package com.velnoro.p3.database

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import com.velnoro.platform.rekordbox.RekordboxBackups
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RekordboxLibraryTest {

    @TempDir
    lateinit var dir: File

    // A library file of any name is taken as given.
    private val masterDb by lazy { File(dir, "rekordbox/library.db") }
    // The gateway as the program's graph builds it; without live write enabled every write goes to the file.
    private fun <T> withGateway(block: suspend (RekordboxGateway, PreferencesRepository) -> T): T =
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            runBlocking { block(graph.koin.get(), graph.koin.get()) }
        }

    /**
     * Opens a writable JDBC connection through RekordboxRows.jdbcUrl and closes it after block.
     * Every call is a fresh connection.
     */
    private fun <T> db(block: Connection.() -> T): T =
        DriverManager.getConnection(RekordboxRows.jdbcUrl(masterDb.path, readonly = false)).use { it.block() }

    /**
     * Runs each statement in the given order on one Statement, which is closed afterwards.
     */
    private fun Connection.exec(vararg sql: String) = createStatement().use { st -> sql.forEach { st.executeUpdate(it) } }

    /**
     * Collects the first column of every row as text.
     */
    private fun Connection.strings(sql: String): List<String> = createStatement().use { st ->
        st.executeQuery(sql).use { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }
    }

    /** A master.db with the tables and columns the provider reads and writes, two tracks and one folder. */
    private fun createLibrary() {
        // The library sits in a subfolder, which must exist before the first connection can create
        // the file.
        masterDb.parentFile.mkdirs()
        db {
            // Track 103 carries rb_local_deleted = 1 and is expected to be left out of reads. BPM
            // is stored scaled, so 12450 reads back as 124.5. The only playlist row, 'Sets', has
            // Attribute 1 and ParentID 'root'.
            exec(
                """CREATE TABLE djmdContent (ID TEXT PRIMARY KEY, Title TEXT, BPM INTEGER, Rating INTEGER, Length INTEGER,
                    Commnt TEXT, FolderPath TEXT, ImagePath TEXT, created_at TEXT, ColorID INTEGER, ArtistID TEXT,
                    AlbumID TEXT, GenreID TEXT, LabelID TEXT, KeyID TEXT, rb_local_deleted INTEGER DEFAULT 0)""",
                "CREATE TABLE djmdArtist (ID TEXT PRIMARY KEY, Name TEXT)",
                "CREATE TABLE djmdAlbum (ID TEXT PRIMARY KEY, Name TEXT)",
                "CREATE TABLE djmdGenre (ID TEXT PRIMARY KEY, Name TEXT)",
                "CREATE TABLE djmdLabel (ID TEXT PRIMARY KEY, Name TEXT)",
                "CREATE TABLE djmdKey (ID TEXT PRIMARY KEY, ScaleName TEXT)",
                """CREATE TABLE djmdPlaylist (ID TEXT PRIMARY KEY, Seq INTEGER, Name TEXT, Attribute INTEGER, ParentID TEXT,
                    UUID TEXT, ImagePath TEXT, SmartList TEXT, created_at TEXT, updated_at TEXT, rb_local_usn INTEGER,
                    rb_local_deleted INTEGER DEFAULT 0)""",
                """CREATE TABLE djmdSongPlaylist (ID TEXT PRIMARY KEY, ContentID TEXT, PlaylistID TEXT, TrackNo INTEGER,
                    created_at TEXT, updated_at TEXT, rb_local_usn INTEGER, rb_local_deleted INTEGER DEFAULT 0)""",
                """CREATE TABLE djmdMyTag (ID TEXT PRIMARY KEY, Seq INTEGER, Name TEXT, Attribute INTEGER, ParentID TEXT,
                    UUID TEXT, created_at TEXT, updated_at TEXT, rb_local_usn INTEGER, rb_local_deleted INTEGER DEFAULT 0)""",
                """CREATE TABLE djmdSongMyTag (ID TEXT PRIMARY KEY, ContentID TEXT, MyTagID TEXT, TrackNo INTEGER,
                    created_at TEXT, updated_at TEXT, rb_local_usn INTEGER, rb_local_deleted INTEGER DEFAULT 0)""",
                "INSERT INTO djmdArtist VALUES ('a1', 'Moodymann, Andrés')",
                "INSERT INTO djmdKey VALUES ('k1', '8A')",
                """INSERT INTO djmdContent (ID, Title, BPM, Length, FolderPath, ArtistID, KeyID)
                    VALUES ('101', 'Shades', 12450, 372, '/Music/shades.flac', 'a1', 'k1')""",
                "INSERT INTO djmdContent (ID, Title, BPM, Length, FolderPath) VALUES ('102', 'Tide', 12000, 300, '/Music/tide.mp3')",
                "INSERT INTO djmdContent (ID, Title, FolderPath, rb_local_deleted) VALUES ('103', 'Gone', '/Music/gone.mp3', 1)",
                "INSERT INTO djmdPlaylist (ID, Seq, Name, Attribute, ParentID) VALUES ('900', 1, 'Sets', 1, 'root')",
            )
        }
    }

    @Test
    fun `a Rekordbox library is read and its playlists are written back into master db`() = withGateway { gateway, preferences ->
        createLibrary()
        // The gateway finds the file through this preference, so it has to be set before connect.
        preferences.setRekordboxLibraryPath(masterDb.path)
        assertTrue(gateway.connect())

        // Track 103 is marked deleted and is left out, so only 101 and 102 come back.
        val tracks = gateway.loadTracks(0).associateBy { it.id }
        assertEquals(setOf("101", "102"), tracks.keys)
        // The stored artist name 'Moodymann, Andrés' is split at the comma into two artists.
        assertEquals(listOf("Moodymann", "Andrés"), tracks.getValue("101").artists)
        assertEquals(124.5f, tracks.getValue("101").bpm)
        assertEquals("8A", tracks.getValue("101").key)
        // 'Sets' has Attribute 1 and still appears among the playlists.
        assertEquals(listOf("Sets"), gateway.loadPlaylists().map { it.name })

        // The !! turns a null result from createPlaylist into a test failure here.
        val playlistId = gateway.createPlaylist("Warmup")!!
        assertEquals(playlistId, gateway.createPlaylist("Warmup"), "a playlist of the same name is reused")
        assertTrue(gateway.addToPlaylist("101", playlistId))
        assertTrue(gateway.addToPlaylist("102", playlistId))
        // Adding 101 a second time still returns true but adds no second link; the list below
        // holds each ID once.
        assertTrue(gateway.addToPlaylist("101", playlistId))
        assertEquals(listOf("101", "102"), gateway.loadPlaylistTrackIds(playlistId))

        // reorderPlaylist takes the full new order of track IDs.
        assertTrue(gateway.reorderPlaylist(playlistId, listOf("102", "101")))
        assertEquals(listOf("102", "101"), gateway.loadPlaylistTrackIds(playlistId))
        assertTrue(gateway.renamePlaylist(playlistId, "Opening"))
        // Removes track 102 from the playlist, with null as the third argument, leaving only 101.
        assertTrue(gateway.removeFromPlaylist("102", playlistId, null))
        assertEquals(listOf("101"), gateway.loadPlaylistTrackIds(playlistId))

        // Tags follow the same create, add and remove cycle. After the removal the tag's list is
        // empty rather than an error.
        val tagId = gateway.createTag("Peak")!!
        assertTrue(gateway.addToTag("102", tagId))
        assertEquals(listOf("102"), gateway.loadTagTrackIds(tagId))
        assertTrue(gateway.removeFromTag("102", tagId))
        assertEquals(emptyList(), gateway.loadTagTrackIds(tagId))
        // The file checks below run after the gateway has disconnected.
        gateway.disconnect()

        // The writes stand in the file itself.
        db {
            // The renamed playlist was created with Attribute 0, unlike the 'Sets' row with
            // Attribute 1.
            assertEquals(listOf("Opening"), strings("SELECT Name FROM djmdPlaylist WHERE ID = '$playlistId' AND Attribute = 0"))
            assertEquals(listOf("101"), strings("SELECT ContentID FROM djmdSongPlaylist WHERE PlaylistID = '$playlistId'"))
        }
        // After a disconnect the gateway has to connect again before it accepts calls.
        assertTrue(gateway.connect())
        assertTrue(gateway.deletePlaylist(playlistId))
        // Expects no tag to carry the deleted playlist's ID.
        assertEquals(emptyList(), gateway.loadTags().filter { it.id == playlistId })
    }

    @Test
    fun `the memberships of chosen tracks are read by their track ids`() = withGateway { gateway, preferences ->
        createLibrary()
        // One tag link for track 102 and one link of track 101 into 'Sets' (ID 900) are written
        // before the gateway connects.
        db {
            exec(
                "INSERT INTO djmdMyTag (ID, Seq, Name, Attribute, ParentID) VALUES ('700', 1, 'Peak', 0, 'root')",
                "INSERT INTO djmdSongMyTag (ID, ContentID, MyTagID, TrackNo) VALUES ('1', '102', '700', 1)",
                "INSERT INTO djmdSongPlaylist (ID, ContentID, PlaylistID, TrackNo) VALUES ('2', '101', '900', 1)",
            )
        }
        preferences.setRekordboxLibraryPath(masterDb.path)
        assertTrue(gateway.connect())

        // Both loaders return maps keyed by track ID that hold only the IDs asked for.
        assertEquals(mapOf("102" to listOf("Peak")), gateway.loadTagsByTrack(setOf("102")).mapValues { (_, tags) -> tags.map { it.name } })
        assertEquals(mapOf("101" to listOf("Sets")), gateway.loadSubItemsByTrack(setOf("101")).mapValues { (_, links) -> links.map { it.tag.name } })
    }

    @Test
    fun `deleting a playlist without a live session also removes its track links`() = withGateway { gateway, preferences ->
        createLibrary()
        preferences.setRekordboxLibraryPath(masterDb.path)
        assertTrue(gateway.connect())
        val playlistId = gateway.createPlaylist("Warmup")!!
        assertTrue(gateway.addToPlaylist("101", playlistId))

        // Live write is not enabled, so the delete goes straight to the file. It must remove the
        // playlist's link rows as well as the playlist row.
        assertTrue(gateway.deletePlaylist(playlistId))
        gateway.disconnect()

        assertEquals(emptyList(), db { strings("SELECT ID FROM djmdSongPlaylist WHERE PlaylistID = '$playlistId'") })
    }

    @Test
    fun `a file that is not a library does not connect and the gateway refuses every call until it does`() = withGateway { gateway, preferences ->
        masterDb.parentFile.mkdirs()
        // Plain text at the library path, so opening it as SQLite fails.
        masterDb.writeText("not a database")
        preferences.setRekordboxLibraryPath(masterDb.path)

        // connect returns false instead of throwing. Any call made afterwards throws
        // IllegalStateException.
        assertFalse(gateway.connect())
        assertFailsWith<IllegalStateException> { gateway.loadTracks(0) }

        // Once the file is replaced by a real library, the same gateway connects. It counts 2
        // tracks because 103 is marked deleted.
        masterDb.delete()
        createLibrary()
        assertTrue(gateway.connect())
        assertEquals(2, gateway.loadLibraryTrackIds().size)
    }

    @Test
    fun `a backup holds the rows still in the write-ahead log and restores over a changed library`() = runBlocking {
        createLibrary()
        // Backups are expected under appdata/rekordbox/backups, as asserted below.
        val appData = File(dir, "appdata")
        // Both roots come in as lambdas, so the test chooses the app-data folder and the library
        // path.
        val backups = RekordboxBackups({ appData.toPath() }, { masterDb.path })
        DriverManager.getConnection(RekordboxRows.jdbcUrl(masterDb.path, readonly = false)).use { open ->
            // Rekordbox keeps the library open in WAL mode; the new row sits in master.db-wal.
            open.exec("PRAGMA journal_mode=WAL", "PRAGMA wal_autocheckpoint=0")
            open.exec("INSERT INTO djmdContent (ID, Title, FolderPath) VALUES ('104', 'Late', '/Music/late.mp3')")
            assertTrue(File(masterDb.path + "-wal").length() > 0)

            // The backup is made while the open connection still holds row 104 only in the -wal.
            val backup = backups.createBackup(masterDb.path)

            assertEquals(File(appData, "rekordbox/backups").canonicalFile, File(backup.fullPath).parentFile.canonicalFile)
            assertEquals(listOf(backup.fullPath), backups.listBackups().map { it.fullPath })
            val saved = DriverManager.getConnection(RekordboxRows.jdbcUrl(backup.fullPath, readonly = true)).use {
                it.strings("SELECT ID FROM djmdContent ORDER BY ID")
            }
            // All four rows are in the backup, read over a readonly connection: 103, which is
            // marked deleted, and 104 from the WAL.
            assertEquals(listOf("101", "102", "103", "104"), saved)
        }
        val backup = backups.listBackups().single()
        // Emptying djmdContent gives the restore something to undo.
        db { exec("DELETE FROM djmdContent") }

        assertTrue(backups.restoreBackup(backup, masterDb.path))

        assertEquals(4, db { strings("SELECT ID FROM djmdContent") }.size)
        // The restore leaves exactly one file in tangle_backups_auto beside the library.
        assertEquals(1, File(masterDb.parentFile, "tangle_backups_auto").listFiles().orEmpty().size)
        // After deleteBackup, listBackups no longer returns the backup.
        backups.deleteBackup(backup)
        assertEquals(emptyList(), backups.listBackups())
    }

    @Test
    fun `a restore over a library that Rekordbox left with a write-ahead log gives the backup's rows`() = runBlocking {
        createLibrary()
        // SQLite stores the WAL mode in the file itself, so later connections also open it in WAL
        // mode.
        db { exec("PRAGMA journal_mode=WAL") }
        val backups = RekordboxBackups({ File(dir, "appdata").toPath() }, { masterDb.path })
        // The backup is taken while the library still holds tracks 101, 102 and 103.
        val backup = backups.createBackup(masterDb.path)
        // Rekordbox quit without a checkpoint: its last change stays behind in master.db-wal.
        val wal = File(masterDb.path + "-wal")
        val leftBehind = File(dir, "left-behind-wal")
        // While this connection is open with checkpoints off, the delete exists only in the -wal.
        // The copy is taken before close because closing the last connection checkpoints the WAL
        // and removes it.
        db {
            exec("PRAGMA wal_autocheckpoint=0", "DELETE FROM djmdContent")
            wal.copyTo(leftBehind)
        }
        // Putting the copy back leaves a -wal beside the library whose frames delete every track.
        leftBehind.copyTo(wal, overwrite = true)

        assertTrue(backups.restoreBackup(backup, masterDb.path))

        // The restore gives the backup's three rows, so the leftover -wal's delete is not applied
        // over them.
        assertEquals(listOf("101", "102", "103"), db { strings("SELECT ID FROM djmdContent ORDER BY ID") })
    }
}
