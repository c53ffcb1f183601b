/*
 * Starts the program's dependency graph on a library database placed in a temporary directory,
 * with one local folder source to hold test tracks. The constructor points the program's system
 * properties at that directory, resets the database and starts Koin, then fetches the track
 * repository and creates the folder source. save and run are the two ways the tests feed the
 * library, through the repository and through the catalog commands. close stops the graph and
 * restores each property it changed, and it also runs when setup fails partway.
 */
package com.velnoro.p3.domain.library

import com.velnoro.testing.stopGraph
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.app.startExtras
import com.velnoro.p3.di.startKoinWithChecks
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * The program's Koin graph (as the start builds it) on a library database in [dir], with one local folder source whose
 * tracks the tests save through the repository.
 */
class LibraryKoin(dir: File) : AutoCloseable {
    /**
     * System.setProperty returns the value it replaces, so saved maps each key to its earlier
     * value, which is null where the key was unset. close writes these values back. The database
     * path, the user home and the preferences root all point inside dir.
     */
    private val saved = mapOf("tangle.db.path" to File(dir, "data/tangle.db").path, "user.home" to dir.path)
        .plus("java.util.prefs.userRoot" to File(dir, "prefs").path)
        .mapValues { (key, value) -> System.setProperty(key, value) }
    val koin: Koin
    val folder: Source
    val tracks: TrackRepository

    init {
        // This runs before the graph starts, so that the graph does not keep a database opened by
        // an earlier test at another path.
        AppDatabase.resetInstance()
        koin = startKoinWithChecks(*startExtras.toTypedArray()).koin
        // If this step throws, the caller gets no object to close, so close is called here first
        // to stop the graph and restore the properties, and then the error is rethrown.
        try {
            tracks = koin.get()
            // The folder is created under dir/music, but the paths given to save need not lie
            // inside it. The tests use paths like /music/a.mp3.
            folder = runBlocking { koin.get<SourceRepository>().createLocalFolder("Music", File(dir, "music").path).getOrNull()!! }
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    /** Saves a track of the folder source at [path] and returns its id. */
    fun save(path: String, title: String, artist: String, bpm: Float? = null, released: String? = null, genre: String? = null): Long =
        runBlocking {
            // Only the title, the artist, the optional bpm, genre and release date, and 300 are
            // filled in. A release date must be in the ISO form that LocalDate.parse accepts, or
            // save throws.
            val info = TrackInfo(
                title, listOf(Artist(artist)), bpm, null, listOfNotNull(genre?.let(::Genre)),
                released?.let(LocalDate::parse), null, 300, null, null,
            )
            // A failed save becomes a NullPointerException from the !!, which fails the test. The
            // id is then looked up by folder and path, not taken from the save result.
            tracks.saveTrack(SourcedTrack(TrackSource(folder, path), info, emptyList())).getOrNull()!!
            tracks.findTrackIdBySource(folder, path)!!
        }

    /** Runs one catalog start command and returns what it printed. */
    fun run(line: String): String {
        // The line is split on single spaces, so an argument cannot contain a space. A first word
        // that names no command makes first throw NoSuchElementException.
        val words = line.split(" ")
        val out = ByteArrayOutputStream()
        // The stream flushes on every write, so out holds everything the command printed by the
        // time it returns.
        catalogStartCommands.first { it.name == words[0] }.run(koin, words.drop(1), PrintStream(out, true))
        return out.toString()
    }

    override fun close() {
        stopGraph()
        // A key that had no value before the test is cleared rather than set to an empty string.
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

}
