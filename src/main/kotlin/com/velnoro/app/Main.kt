/*
 * Runs the program from the command line. main enforces a single running instance through the
 * hand-off functions, turns a lone link argument into the "open-link" command, runs runStart, then
 * stops Koin, closes the file logger and exits with the returned status. runStart builds the Koin
 * graph from createEagerKoin plus startExtras and starts the background services. It then runs
 * either the one command in the arguments or each line read from input, rebuilding the graph after
 * a command listed in reopening. runCommand looks the command up in startCommands and turns a
 * UsageException or any other Exception into an error message and status 1.
 */
package com.velnoro.app

import com.velnoro.app.domain.sync.syncStartCommands
import com.velnoro.domain.sharedplaylist.SharedPlaylistCoordinator
import com.velnoro.domain.sync.collection.CollectionSyncDriver
import com.velnoro.domain.sound.SoundAnalysisService
import com.velnoro.domain.sync.collection.collectionSyncStartCommands
import com.velnoro.domain.sync.live.FileLiveSyncController
import com.velnoro.domain.sync.live.LiveSyncEngine
import com.velnoro.app.domain.sync.ReconnectCoordinator
import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.analytics.ErrorReporter
import com.velnoro.p3.analytics.crash.CrashMechanism
import com.velnoro.p3.analytics.crash.CrashReporter
import com.velnoro.p3.api.servicesStartCommands
import com.velnoro.p3.app.cutover.CutoverCoordinator
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.PostMigrationRunner
import com.velnoro.p3.data.room.WalCompactor
import com.velnoro.p3.di.AppModule3
import com.velnoro.p3.di.AppModuleKt
import com.velnoro.p3.di.AppModules2
import com.velnoro.p3.di.BandcampDownloadsModule
import com.velnoro.p3.di.DesktopModule
import com.velnoro.p3.di.ITunesBindingModule
import com.velnoro.p3.di.PlatformModuleKt
import com.velnoro.p3.di.PlaybackCoreModule
import com.velnoro.p3.di.ServicesModule
import com.velnoro.p3.di.analysisServiceModule
import com.velnoro.p3.di.createEagerKoin
import com.velnoro.p3.di.discogsModule
import com.velnoro.p3.domain.deeplink.DeepLinkRouter
import com.velnoro.p3.domain.fingerprint.FingerprintMatcher
import com.velnoro.p3.domain.library.catalogStartCommands
import com.velnoro.p3.domain.playback.audioStartCommands
import com.velnoro.p3.domain.update.shellStartCommands
import com.velnoro.p3.domain.update.UpdateChecker
import com.velnoro.layout.domain.graph.flowfield.FlowFieldProjection
import com.velnoro.p3.domain.update.consumeHandoff
import com.velnoro.p3.domain.update.drainHandoff
import com.velnoro.p3.domain.update.launchUpdateAsync
import com.velnoro.p3.domain.update.queueHandoff
import com.velnoro.p3.logging.AsyncFileLogger
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.backup.BackupTrigger
import com.velnoro.p3.platform.backup.runScheduled
import com.velnoro.p3.platform.discogs.platformsBStartCommands
import com.velnoro.p3.platform.playon.PlayOnDeviceManager
import com.velnoro.p3.domain.guestcollection.GuestCollectionHandoff
import com.velnoro.p3.platform.spotify.platformsAStartCommands
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.platform.bandcampdownloads.BandcampDownloadLinker
import com.velnoro.platform.bandcampdownloads.BandcampDownloadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import velmevia.composeApp.BuildConfig
import java.io.BufferedReader
import java.io.PrintStream
import java.net.URI
import kotlin.system.exitProcess

/** One command of the start: what a user triggers, run through the real classes of the Koin graph. */
class StartCommand(
    val name: String,
    val usage: String,
    val run: (koin: Koin, args: List<String>, out: PrintStream) -> Unit,
)

/** A missing or wrong argument: the start prints the message and the command's usage. */
class UsageException(message: String) : IllegalArgumentException(message)

/**
 * The modules of `p3/di` that `createEagerKoin` (KoinSetup) does not name; the start hands them in as its extras.
 */
val startExtras: List<Module> = listOf(
    ServicesModule.module,
    AppModules2.module,
    AppModule3.appModule,
    AppModuleKt.appModule,
    discogsModule,
    PlatformModuleKt.platformModule,
    PlaybackCoreModule.module,
    BandcampDownloadsModule.downloadsModule("desktop", false),
    ITunesBindingModule.module,
    DesktopModule.desktopModule,
    analysisServiceModule,
)

/**
 * runCommand takes the first command with a matching name, so a name repeated in a later list is
 * never reached. help may refer to startCommands because its lambda runs only after the list is
 * built.
 */
val startCommands: List<StartCommand> = listOf(
    StartCommand("help", "help") { _, _, out ->
        startCommands.forEach { out.println("  ${it.usage}") }
    },
) + localStartCommands + platformsAStartCommands + platformsBStartCommands + audioStartCommands + syncStartCommands +
    collectionSyncStartCommands + servicesStartCommands + catalogStartCommands + shellStartCommands

fun main(args: Array<String>) {
    // A link given as the only argument is opened (here, or by the running instance it is handed to).
    val link = args.singleOrNull()?.takeIf { runCatching { URI(it).scheme != null }.getOrDefault(false) }
    // false means another instance holds the hand-off, so this run does not start the program.
    if (!consumeHandoff()) {
        // Another instance is running: a link given here is handed over to it, and this one exits.
        val handedOver = link != null && queueHandoff(link)
        System.err.println(if (handedOver) "Handed over to the running instance" else "Another instance is running")
        exitProcess(if (handedOver) 0 else 1)
    }
    // A link replaces the arguments with the two words "open-link" and the link.
    val command = if (link != null) listOf("open-link", link) else args.toList()
    // This blocks until the command, or the whole input, has been run.
    val status = runStart(command, System.`in`.bufferedReader(), System.out, System.err)
    // Koin is stopped and the logger closed before exitProcess, since exitProcess ends the JVM
    // without returning here.
    stopKoin()
    (Logger2.instance as? AsyncFileLogger)?.close()
    exitProcess(status)
}

/**
 * Starts the program and runs the command named by [args], or, with none, each command read from [input]
 * (one a line) until end of input. Returns the exit status: 0, or 1 once a command failed.
 */
fun runStart(args: List<String>, input: BufferedReader, out: PrintStream, err: PrintStream): Int {
    // This is a var because reopenProgram swaps in a new graph during the input loop.
    var koin = startProgram()
    // With arguments, exactly one command runs; the background services are already started by
    // then.
    if (args.isNotEmpty()) return runCommand(koin, args, out, err)
    var status = 0
    // Lines are trimmed and blank ones skipped. Words are split on runs of whitespace, so an
    // argument cannot contain a space.
    input.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { line ->
            val words = line.split(Regex("\\s+"))
            // maxOf keeps the status at 1 once any command has failed; later successes do not
            // reset it.
            status = maxOf(status, runCommand(koin, words, out, err))
            // The first word alone decides a reopen, so a failed backup-restore also rebuilds the
            // graph.
            if (words.first() in reopening) koin = reopenProgram(koin)
        }
    return status
}

/** Commands that close the database the graph holds (a restore puts another file in its place). */
private val reopening = setOf("backup-restore")

/**
 * Each new graph gets its background services at once, including the graph built after a restore.
 */
private fun startProgram(): Koin = createEagerKoin(*startExtras.toTypedArray()).koin.also(::startBackground)

/**
 * What a relaunch after a restore does, within this run: the graph and its background services stop, and the
 * program starts again over the database file as it is now.
 */
private fun reopenProgram(koin: Koin): Koin {
    runBlocking {
        // Both scopes are cancelled and joined before Koin stops, so their work has ended before
        // the database instance is reset. A scope the graph lacks is skipped.
        listOf("AppScope", "CaptureScope").forEach { koin.getOrNull<CoroutineScope>(named(it))?.coroutineContext?.job?.cancelAndJoin() }
    }
    stopKoin()
    // Resetting the instance makes the next graph open the database file as it now stands on disk.
    AppDatabase.resetInstance()
    return startProgram()
}

/** Sets going the background services of the first commit; each keeps its own gates, flags and tier checks. */
fun startBackground(koin: Koin) {
    val crashes = koin.get<CrashReporter>()
    // Errors passed to ErrorReporter are logged and then sent as unhandled crash reports through
    // the same reporter the steps start.
    ErrorReporter.registerErrorHandler { error, prefix ->
        Logger2.instance.errorWithThrowable(prefix, error) { prefix }
        crashes.report(error, CrashMechanism(prefix, "error", handled = false))
    }
    val appScope = koin.get<CoroutineScope>(named("AppScope"))
    // Steps run in list order, and each is named so that a failure to start can be logged under
    // that name.
    val steps: List<Pair<String, () -> Unit>> = listOf(
        "crash reports" to { crashes.start() },
        "app opened" to { koin.get<AppLifecycleTracker>().onAppOpened() },
        "entitlements" to { koin.get<EntitlementManager>().start() },
        "account events" to { koin.get<AuthEventSource>().start() },
        "billing events" to { koin.get<AuthEventSource>(named("billingEventStream")).start() },
        "post-migration jobs" to { appScope.launch { logFailure("post-migration jobs") { koin.get<PostMigrationRunner>().runPending() } } },
        "read cutover" to { appScope.launch { logFailure("read cutover") { koin.get<CutoverCoordinator>().launchCutover(appScope, koin.get()) } } },
        "WAL compaction" to { koin.get<WalCompactor>().start(appScope, koin.get()) },
        "automatic backups" to { appScope.launch { logFailure("automatic backups") { koin.get<BackupTrigger>().runScheduled(koin.get()) } } },
        "collection sync" to { koin.get<CollectionSyncDriver>().start() },
        "live sync" to { koin.get<LiveSyncEngine>().start() },
        "file live sync" to { koin.get<FileLiveSyncController>().start() },
        "reconnect" to { appScope.launch { logFailure("reconnect") { koin.get<ReconnectCoordinator>().reconnectAll() } } },
        "shared playlists" to { koin.get<SharedPlaylistCoordinator>().startWatchers() },
        "play on" to { koin.get<PlayOnDeviceManager>().startCollecting() },
        "guest collection hand-off" to { koin.get<GuestCollectionHandoff>() },
        "sound analysis" to { koin.get<SoundAnalysisService>().start() },
        "fingerprints" to { koin.get<FingerprintMatcher>().start() },
        "bandcamp downloads" to { koin.get<BandcampDownloadWorker>().start() },
        "bandcamp download links" to { koin.get<BandcampDownloadLinker>().start() },
        "update check" to {
            // launchUpdateAsync is called directly; only the check below runs inside the app
            // scope.
            launchUpdateAsync(koin, BuildConfig.APP_VERSION)
            appScope.launch { logFailure("update check") { koin.get<UpdateChecker>().check() } }
        },
        "flow field" to { koin.get<FlowFieldProjection>().start() },
        "link hand-off" to { drainHandoff { link -> link?.let { koin.get<DeepLinkRouter>().handleUri(it) } } },
    )
    // Each step runs inside runCatching, so one failing step is logged and the rest still start.
    // Steps that launch coroutines wrap their body in logFailure, because their failures happen
    // later and are not caught here.
    steps.forEach { (name, start) -> runCatching(start).onFailure { logStartFailure(name, it) } }
}

/**
 * Failures inside launched work are logged under the step's name instead of reaching the scope.
 */
private suspend fun logFailure(name: String, block: suspend () -> Unit) =
    runCatching { block() }.onFailure { logStartFailure(name, it) }

private fun logStartFailure(name: String, error: Throwable) =
    Logger2.instance.errorWithThrowable("Start", error) { "Could not start $name" }

/**
 * words must not be empty, since first() throws on an empty list; runStart passes only non-blank
 * lines.
 */
fun runCommand(koin: Koin, words: List<String>, out: PrintStream, err: PrintStream): Int {
    val command = startCommands.firstOrNull { it.name == words.first() }
    if (command == null) {
        err.println("Unknown command: ${words.first()}")
        printUsage(err)
        return 1
    }
    // Only an Exception is turned into status 1; an Error thrown by a command propagates out of
    // runCommand.
    return try {
        command.run(koin, words.drop(1), out)
        0
    } catch (e: UsageException) {
        err.println(e.message)
        err.println("Usage: ${command.usage}")
        1
    } catch (e: Exception) {
        // A failure without a message is reported by its class name, for example
        // "IllegalStateException".
        err.println("${command.name} failed: ${e.message ?: e::class.simpleName}")
        1
    }
}

private fun printUsage(out: PrintStream) {
    // This goes to the stream passed in, which runCommand sets to the error stream.
    out.println("Usage: <command> [args…]; commands:")
    startCommands.forEach { out.println("  ${it.usage}") }
}
