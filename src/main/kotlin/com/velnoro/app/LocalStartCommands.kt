/*
 * Defines the start commands for local libraries: folder sources, iTunes XML import, Rekordbox
 * master.db reading, syncing and writing, backups, the data folder, the wipe, and launching
 * desktop helpers. Each command lambda receives the Koin graph, its arguments without the command
 * name, and an output stream. A missing or wrong argument throws UsageException, and a failure at
 * run time throws through error() or check(), so runCommand can tell them apart. Suspending
 * repository and sync calls are wrapped in runBlocking because the lambdas are plain functions.
 * The folder commands share folderSource and localFolderAt to resolve a Source.File, and
 * syncFolder to run a sync, print each event and report the track count.
 */
package com.velnoro.app

import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.live.FileLiveSyncController
import com.velnoro.domain.sync.live.LiveSyncState3
import com.velnoro.p3.data.room.resolveDesktopDbPath
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.p3.platform.backup.BackupCreator
import com.velnoro.p3.platform.backup.BackupPaths
import com.velnoro.p3.platform.filesync.FolderSync
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.p3.platform.rekordbox.sync.RekordboxSyncProcessor
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.p3.platform.restore.BackupRestorer
import com.velnoro.p3.platform.restore.RestoreResult
import com.velnoro.p3.platform.tangle.TangleDataWiper
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import com.velnoro.p3.platform.tangle.TanglePreferences
import com.velnoro.platform.rekordbox.RekordboxBackups
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.Koin

/** The start commands of the local libraries: folders, iTunes, Rekordbox, backups, desktop helpers. */
val localStartCommands: List<StartCommand> = listOf(
    StartCommand("folder-import", "folder-import <path> [name]") { koin, args, out ->
        val path = args.getOrNull(0) ?: throw UsageException("A folder path is needed.")
        // Without a name, the folder's last path segment is used, so "/music/house" is named
        // "house".
        val name = args.getOrNull(1) ?: File(path).name
        // The command returns only after the folder is added and fully synced.
        runBlocking {
            // The root is stored as an absolute path, the same form localFolderAt compares against
            // when it looks up an existing source.
            val source = koin.get<SourceRepository>().createLocalFolder(name, File(path).absolutePath)
                .getOrNull() ?: error("Could not add the folder $path")
            out.println("Added folder source ${source.id}: ${source.rootPath}")
            // A source that was added but whose sync ends in Failed still stays added; only the
            // command reports failure.
            syncFolder(koin, source, out)
        }
    },
    StartCommand("folder-rescan", "folder-rescan <sourceId>") { koin, args, out ->
        runBlocking { syncFolder(koin, folderSource(koin, args), out) }
    },
    StartCommand("folder-tracks", "folder-tracks <sourceId>") { koin, args, out ->
        runBlocking {
            // Each entry is a (path, trackId) pair. It is printed tab-separated with the id first,
            // followed by the total.
            val tracks = koin.get<TrackRepository>().getTrackIdsAtSource(folderSource(koin, args))
            tracks.forEach { (path, trackId) -> out.println("$trackId\t$path") }
            out.println("${tracks.size} tracks")
        }
    },
    StartCommand("folder-watch", "folder-watch <sourceId|path> <seconds>") { koin, args, out ->
        val target = args.getOrNull(0) ?: throw UsageException("A folder source id or path is needed.")
        // The seconds must parse as a Long, so "10s" is a usage error rather than a run failure.
        val seconds = args.getOrNull(1)?.toLongOrNull() ?: throw UsageException("A number of seconds is needed.")
        runBlocking {
            // A target that parses as a number is taken as a source id, and folderSource reads
            // args[0] again. Any other target is a path, which is reused if a folder source has
            // that root or is added otherwise.
            val source = if (target.toLongOrNull() != null) folderSource(koin, args) else localFolderAt(koin, target)
            // The program's live folder sync takes the folder from here: it syncs it in full, then each change.
            koin.get<FileLiveSyncController>().setWatched(source, true)
            // This is only a hint; watching goes ahead even with live folder sync off.
            if (!koin.get<LiveSyncState3>().filesAvailable.value) out.println("Live folder sync is off: flag live-sync-everywhere on, flag live-sync-files on")
            out.println("Watching ${source.rootPath} (source ${source.id}) for $seconds seconds")
            // The collection below never ends by itself, so this timeout (seconds × 1000 ms, e.g.
            // 30 → 30000) is what stops it. Its null result is ignored.
            withTimeoutOrNull(seconds * 1000) {
                // mapNotNull keeps only this source's entry from each emitted map of states.
                // distinctUntilChanged skips repeats, so a state is printed once per change.
                koin.get<BackgroundSyncService>().sourceStates().mapNotNull { it[source.id] }.distinctUntilChanged()
                    .collect { out.println(describe(it)) }
            }
            // The count is read after the watch window, so it includes changes synced during it.
            out.println("${source.name}: ${koin.get<TrackRepository>().getTrackIdsAtSource(source).size} tracks")
        }
    },
    StartCommand("itunes-import", "itunes-import <Library.xml>") { koin, args, out ->
        val xml = args.getOrNull(0) ?: throw UsageException("The path of an exported Library.xml is needed.")
        // The file source and the iTunes source are two separate records: the first holds the XML
        // path, the second is the one synced.
        runBlocking {
            val sources = koin.get<SourceRepository>()
            val fileSource = sources.getOrCreateITunesFile().getOrNull() ?: error("No iTunes file source")
            // The XML path is saved as the file source's root before the sync, so the sync reads
            // this file.
            sources.upsert(fileSource.copy(rootPath = File(xml).absolutePath))
            val source = sources.getOrCreateITunes().getOrNull() ?: error("No iTunes source")
            // The program's sync of the iTunes source, so lists renamed or tracks removed in the file change the library too.
            var last: SyncEvent? = null
            // Only the last event decides failure. A Failed event followed by other events does
            // not fail the command.
            koin.get<TagSnapshotRepository>().syncEvents(source).collect { last = it; out.println(describe(it)) }
            (last as? SyncEvent.Failed)?.let { error(it.message ?: it.title) }
        }
    },
    StartCommand("rekordbox-read", "rekordbox-read <master.db>") { koin, args, out ->
        val db = args.getOrNull(0) ?: throw UsageException("The path of master.db is needed.")
        runBlocking {
            val provider = koin.get<RekordboxDataProvider>()
            // connect returning false fails the command before the try, so disconnect is not
            // called for a connection that never opened.
            check(provider.connect(db)) { "Can't read $db" }
            // The finally block disconnects even when a load throws partway through the listing.
            try {
                out.println("${provider.loadTracks(0).size} tracks")
                // Each playlist costs one more provider call to count its tracks.
                provider.loadTags().forEach { out.println("playlist ${it.id}: ${it.name} (${provider.loadPlaylistTrackIds(it.id).size} tracks)") }
                provider.loadMyTags().forEach { out.println("tag ${it.id}: ${it.name}") }
            } finally {
                provider.disconnect()
            }
        }
    },
    StartCommand("rekordbox-sync", "rekordbox-sync <master.db>") { koin, args, out ->
        val db = args.getOrNull(0) ?: throw UsageException("The path of master.db is needed.")
        runBlocking {
            // The path is stored through setRekordboxLibraryPath, which strips a trailing
            // "/master.db". For example, "/x/lib/master.db" is stored as "/x/lib", and
            // getMasterDbPath turns it back into "/x/lib/master.db".
            koin.get<PreferencesRepository>().setRekordboxLibraryPath(File(db).absolutePath)
            val source = koin.get<SourceRepository>().getOrCreateRekordbox().getOrNull() ?: error("No Rekordbox source")
            val tracks = koin.get<TrackRepository>()
            // Collection runs until the flow completes. An Error update throws and ends the
            // collection, and update types not listed are ignored.
            koin.get<RekordboxSyncProcessor>().observeChanges(null).collect { update ->
                when (update) {
                    is SyncUpdate.Bundle -> {
                        val bundle = update.bundle
                        // Each bundle is saved with its pending tracks and its single pending tag,
                        // under the Rekordbox source.
                        tracks.bulkSaveFromSource(source, bundle.pendingTracks.toList(), listOf(bundle.pendingTag))
                        out.println("${bundle.pendingTag.name}: ${bundle.snapshot.items.size} items, ${bundle.pendingTracks.size} tracks")
                    }
                    is SyncUpdate.Error -> error(update.message)
                    is SyncUpdate.Progress -> out.println(update.message)
                    is SyncUpdate.Success -> out.println("${update.newFolders.size} folders")
                    else -> Unit
                }
            }
        }
    },
    StartCommand("rekordbox-write-playlist", "rekordbox-write-playlist <master.db> <name> <trackId>...") { koin, args, out ->
        val db = args.getOrNull(0) ?: throw UsageException("The path of master.db is needed.")
        // The name is required; track ids are optional and are taken from the third argument
        // onward.
        val name = args.getOrNull(1) ?: throw UsageException("A playlist name is needed.")
        runBlocking {
            val provider = koin.get<RekordboxDataProvider>()
            check(provider.connect(db)) { "Can't read $db" }
            try {
                // When the playlist cannot be created, the error still runs through the finally
                // block, so the provider is disconnected.
                val playlistId = provider.createPlaylist(name) ?: error("The playlist could not be created")
                // Track ids are added one at a time in the order given. The result of each add is
                // not checked, so the readback below shows what actually landed.
                args.drop(2).forEach { provider.addToPlaylist(it, playlistId) }
                out.println("Playlist $playlistId: ${provider.loadPlaylistTrackIds(playlistId)}")
            } finally {
                provider.disconnect()
            }
        }
    },
    StartCommand("rekordbox-backup", "rekordbox-backup <master.db>") { _, args, out ->
        val db = args.getOrNull(0) ?: throw UsageException("The path of master.db is needed.")
        runBlocking {
            // This command uses no Koin object. The backup directory lambda reads the data folder
            // when it is called, and the second lambda always returns the given db path.
            val backups = RekordboxBackups({ Paths.get(TangleDirectoryResolver.tangleDataDir()) }, { db })
            val backup = backups.createBackup(db)
            out.println("Backed up to ${backup.fullPath} (${backup.sizeBytes} bytes)")
        }
    },
    StartCommand("backup-now", "backup-now") { koin, _, out ->
        runBlocking { out.println("Backup written: ${koin.get<BackupCreator>().createBackup(manual = true, keepCount = null).backupDbPath}") }
    },
    StartCommand("backup-list", "backup-list") { koin, _, out ->
        // The same folder TangleBackupManager writes to: beside the database unless one is configured.
        val dataDir = File(resolveDesktopDbPath().trim()).absoluteFile.parent.orEmpty()
        // This is the backup directory built from the data folder and the configured backups
        // folder setting.
        val dir = File(BackupPaths.resolveBackupDir(dataDir, koin.get<PreferencesRepository>().backupsFolder))
        // listFiles returns null when the directory is missing; orEmpty turns that into no output
        // rather than an error. Files are listed sorted by name.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".db") }.orEmpty().sortedBy { it.name }
            .forEach { out.println("${it.absolutePath}\t${it.length()}") }
    },
    StartCommand("backup-restore", "backup-restore <backup.db>") { koin, args, out ->
        val path = args.getOrNull(0) ?: throw UsageException("The path of a backup is needed.")
        // runStart reopens the Koin graph after this command, because the database file under it
        // has been replaced.
        when (val result = runBlocking { koin.get<BackupRestorer>().restore(path) }) {
            RestoreResult.Success -> out.println("Restored $path")
            is RestoreResult.Failure -> error("${result.reason}: ${result.message}")
        }
    },
    StartCommand("data-folder", "data-folder [path|--default]") { _, args, out ->
        // The chosen folder is read at the next start, as the database path resolves from it then.
        when (val path = args.getOrNull(0)) {
            // With no argument, the command only prints the current folder.
            null -> Unit
            "--default" -> TanglePreferences.tangleRoot = null
            else -> TanglePreferences.tangleRoot = File(path).absolutePath
        }
        // The folder printed is resolved now, so it shows a newly chosen folder even though the
        // database still uses the old one until the next start.
        out.println("Data folder: ${TangleDirectoryResolver.tangleDataDir()}")
    },
    StartCommand("wipe", "wipe [--backups]") { koin, args, out ->
        koin.get<TangleDataWiper>().scheduleWipe(backups = "--backups" in args)
        // The wipe is only scheduled. "--backups" anywhere among the arguments also schedules the
        // backups for wiping.
        out.println("Data is wiped at the next start")
    },
    StartCommand("open-url", "open-url <url>") { _, args, _ ->
        openUrl(args.getOrNull(0) ?: throw UsageException("A URL is needed."))
    },
    StartCommand("launch-rekordbox", "launch-rekordbox") { _, _, out ->
        launchRekordbox()?.let { error(it) } ?: out.println("Rekordbox started")
    },
    StartCommand("launch-itunes", "launch-itunes [path]") { _, args, out ->
        launchItunes(args.getOrNull(0))?.let { error(it) } ?: out.println("Music started")
    },
)

/**
 * A missing or non-numeric id, an unknown id, or a source that is not a folder each gives a usage
 * error, not a run failure.
 */
private suspend fun folderSource(koin: Koin, args: List<String>): Source.File {
    val id = args.getOrNull(0)?.toLongOrNull() ?: throw UsageException("A folder source id is needed.")
    return koin.get<SourceRepository>().get(id)?.source as? Source.File
        ?: throw UsageException("Source $id is not a folder source.")
}

/** The folder source whose root is [path], added when there is none. */
private suspend fun localFolderAt(koin: Koin, path: String): Source.File {
    // The root is made absolute so that "music" and "/home/u/music" match the same stored root.
    val root = File(path).absolutePath
    val sources = koin.get<SourceRepository>()
    // The first folder source with exactly this root is reused; otherwise a new one is added,
    // named after the folder.
    return sources.observeAll().first().map { it.source }.filterIsInstance<Source.File>().firstOrNull { it.rootPath == root }
        ?: sources.createLocalFolder(File(root).name, root).getOrNull()
        ?: error("Could not add the folder $path")
}

private suspend fun syncFolder(koin: Koin, source: Source.File, out: java.io.PrintStream) {
    var last: SyncEvent? = null
    // Collection runs until the sync flow completes, printing every event and keeping the last
    // one.
    koin.get<FolderSync>().observeSync(source, null).collect { last = it; out.println(describe(it)) }
    val count = koin.get<TrackRepository>().getTrackIdsAtSource(source).size
    // The count is printed before a failure is raised, so a failed sync still reports how many
    // tracks the source holds.
    out.println("${source.name}: $count tracks")
    (last as? SyncEvent.Failed)?.let { error(it.title) }
}

/**
 * This prints the title, then the message. When there is no message, an InProgress event shows its
 * current activity instead, and any other event shows nothing after the colon.
 */
private fun describe(event: SyncEvent): String =
    "${event.title}: ${event.message ?: (event as? SyncEvent.InProgress)?.currentActivity.orEmpty()}"
