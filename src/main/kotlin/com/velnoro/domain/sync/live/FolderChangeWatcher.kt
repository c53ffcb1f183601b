package com.velnoro.domain.sync.live

import com.velnoro.p3.logging.Logger
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.StandardWatchEventKinds.OVERFLOW
import java.nio.file.WatchService
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * A [ChangeFeed] that reports changes under a folder, using [java.nio.file.WatchService].
 *
 * Each wake-up emits either the changed paths or [SyncScope.Everything] when the reported changes
 * can't be trusted to be complete.
 *
 * If the path isn't a folder, the returned flow emits nothing and stays open until it is closed.
 */
class FolderChangeWatcher(
    private val logger: Logger,
) : ChangeFeed {

    /**
     * Each collection opens its own watch service and registers the tree afresh, so two collectors
     * hold two independent sets of watches.
     */
    override fun changesFor(folder: String): Flow<SyncScope> = callbackFlow {
        val location = Paths.get(folder)
        if (!Files.isDirectory(location)) {
            logger.warn(TAG) { "Not watching $folder: it isn't a folder on this computer" }
            awaitClose()
            return@callbackFlow
        }

        val watchService = location.fileSystem.newWatchService()
        // This flag is only ever cleared, never set back. Once any directory fails to register,
        // every later batch with paths becomes a full re-pull.
        var watchingEverything = registerTree(watchService, location)

        val watcherJob = launch(Dispatchers.IO) {
            try {
                while (isActive) {
                    // Blocks until the OS reports something happened under the folder.
                    // Closing the watch service ends the wait with ClosedWatchServiceException.
                    val key = runInterruptible { watchService.take() }

                    // The cast holds because every key here came from Path.register.
                    val directory = key.watchable() as Path
                    var mustResync = false
                    // Keeps first-seen order and drops repeats, so a file created and then
                    // modified in one batch is reported once.
                    val paths = linkedSetOf<String>()

                    for (event in key.pollEvents()) {
                        if (event.kind() == OVERFLOW) {
                            // The OS dropped events, so we can't know what they were.
                            mustResync = true
                            continue
                        }

                        // An event's context is the file it happened to, relative to the watched directory.
                        val touched = directory.resolve(event.context() as Path)

                        // Watching is shallow, so a directory you create has to be watched too.
                        if (event.kind() == ENTRY_CREATE && Files.isDirectory(touched)) {
                            if (!registerTree(watchService, touched)) watchingEverything = false
                        }

                        // Hidden (dot-prefixed) files are not reported.
                        if (!touched.name.startsWith(".")) {
                            // Only the touched entry's own name is checked, not its parent
                            // folders.
                            paths.add(touched.toString())
                        }
                    }

                    // Without reset the key queues no further events, and this directory would go
                    // silent.
                    key.reset()

                    // After an overflow, or with part of the tree unwatched, only a full re-pull
                    // can be trusted.
                    if (mustResync || !watchingEverything && paths.isNotEmpty()) {
                        trySend(SyncScope.Everything)
                    } else if (paths.isNotEmpty()) {
                        trySend(SyncScope.Paths(paths))
                    }
                }
            } catch (e: ClosedWatchServiceException) {
                // The watch service was closed when the flow ended; nothing left to do.
            }
        }

        awaitClose {
            // Cancel first so the loop stops, then close to release the OS watches and end any
            // take() still blocked.
            watcherJob.cancel()
            watchService.close()
        }
    }
        // Unlimited buffer, so trySend never drops a change.
        .buffer(capacity = Channel.UNLIMITED)
        .flowOn(Dispatchers.IO)

    /**
     * Watches [root] and everything currently beneath it; returns false if any of it couldn't be.
     *
     * The JDK's cross-platform watcher is not recursive — a watch covers one directory's own
     * children — so covering nested folders means watching each of them too, and the ones that
     * appear later.
     */
    private fun registerTree(watchService: WatchService, root: Path): Boolean {
        var allRegistered = true
        try {
            // The walk includes root itself, so root is registered through the same filter. The
            // use block closes the directory handles the walk holds open.
            Files.walk(root).use { tree ->
                tree
                    .filter { isWatchableDirectory(it) }
                    .forEach { if (!registerDirectory(watchService, it)) allRegistered = false }
            }
        } catch (e: Throwable) {
            // A directory vanishing mid-walk is harmless; any other failure leaves part of the
            // tree unwatched.
            if (!e.isNoSuchFile()) {
                // An exception ends the walk, so directories it had not reached yet stay
                // unwatched.
                allRegistered = false
                logger.warn(TAG) { describeFailure(root, e) }
            }
        }
        return allRegistered
    }

    /** Registers [directory]; false only if that failed for a reason other than the directory being gone. */
    private fun registerDirectory(watchService: WatchService, directory: Path): Boolean =
        try {
            // Registering a directory that is already watched returns its existing key rather than
            // adding a second one.
            directory.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)
            true
        } catch (e: Throwable) {
            // A vanished directory has nothing left to watch, so it isn't a failure.
            e.isNoSuchFile()
        }

    /** True when this or its direct cause is a [NoSuchFileException]. */
    private fun Throwable.isNoSuchFile(): Boolean =
        this is NoSuchFileException || cause is NoSuchFileException

    /**
     * Hidden directories are never registered, so nothing inside them wakes the loop through their
     * own key.
     */
    private fun isWatchableDirectory(path: Path): Boolean =
        Files.isDirectory(path) && !path.name.startsWith(".")

    private fun describeFailure(root: Path, cause: Throwable): String =
        "Could not watch everything under $root: ${cause.message}"

    private companion object {
        const val TAG = "FolderChangeWatcher"
    }
}
