/*
 * Builds the shell's command-line start commands. Each command is a lambda that gets its services
 * from the Koin container, parses its own arguments, and writes results to the given output.
 * Suspending work and flow waits run inside runBlocking, and waits that can hang are bounded with
 * withTimeoutOrNull. Bad arguments raise UsageException, while runtime failures go through
 * error(). The private helpers below map each DevOptionsFlag to its override setter and to its
 * merged state flow, and the flags and flag commands rely on both maps.
 */
package com.velnoro.p3.domain.update

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.app.platform.features.DevOptionsFlag
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.app.platform.features.DevOptionsFlagStore
import com.velnoro.app.platform.features.FeatureManager
import com.velnoro.app.platform.features.betaFlags
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.data.sync.PreferenceSyncPayload
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.domain.sharedplaylist.SharedPlaylistState
import com.velnoro.domain.sync.live.LiveSyncSupportRegistry
import com.velnoro.layout.domain.graph.flowfield.FlowFieldComputationState
import com.velnoro.layout.domain.graph.flowfield.FlowFieldProjection
import com.velnoro.p3.data.graph.flowfield.FlowFieldSnapshotSource
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.billing.SupporterReturnController
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.domain.deeplink.DeepLinkRouter
import com.velnoro.p3.domain.guestcollection.BillingCodeHolder
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The start commands of the shell and core parts: update check, deep links, flow field, flags, settings, logs. */
val shellStartCommands: List<StartCommand> = listOf(
    StartCommand("update-check", "update-check") { koin, _, out ->
        when (val result = runBlocking { koin.get<UpdateChecker2>().checkForUpdate() }) {
            is UpdateCheckResult.UpdateAvailable -> {
                // The published time is always printed, but the release notes are printed only
                // when the server sent them.
                out.println("Update available: ${result.info.version} (published ${result.info.publishedAt})")
                result.info.notes?.let { out.println(it) }
            }
            is UpdateCheckResult.NoUpdate -> out.println("Up to date (server has ${result.remoteVersion})")
            is UpdateCheckResult.Error -> error("Update check failed: ${result.message}")
        }
    },
    StartCommand("update-install", "update-install [seconds]") { koin, args, out ->
        val seconds = args.getOrNull(0)?.let { it.toLongOrNull() ?: throw UsageException("Not a number: $it") } ?: 600
        // This runs the same update check as update-check. On NoUpdate, return@StartCommand leaves
        // the lambda after printing, so the install steps below run only when an update is
        // available.
        val info = when (val result = runBlocking { koin.get<UpdateChecker2>().checkForUpdate() }) {
            is UpdateCheckResult.UpdateAvailable -> result.info
            is UpdateCheckResult.NoUpdate -> return@StartCommand out.println("Up to date (server has ${result.remoteVersion})")
            is UpdateCheckResult.Error -> error("Update check failed: ${result.message}")
        }
        // The install kind is only printed here. Whether this install can take the update is
        // decided by the flavor gate and by canHandle below.
        val kind = InstallClassifier.classify(InstallProbe.probeInstallFacts())
        out.println("Update ${info.version} for this install ($kind)")
        // The gate is checked before the InAppUpdater is fetched, so a non-release flavor fails
        // without starting anything.
        if (!UpdateGate.isReleaseFlavor(currentFlavor())) error("The updater runs only in the release flavor")
        val updater = koin.get<InAppUpdater>()
        if (!updater.canHandle(info)) error("This install can't take update ${info.version} in the app")
        // The updater reports each step in the "update-available" notice and works in the app scope: wait
        // for its last step (ready, failed, or the notice given up for the download page or the store).
        updater.startUpdate(info)
        // The wait ends on the first emission where the "update-available" notice is gone, or is
        // idle with no progress and a changed title. listOfNotNull turns a removed notice into an
        // empty list, so a timeout (null) can be told apart from a removed notice (empty list,
        // which prints the message about the download page or the store).
        val notice = runBlocking {
            // The limit is in milliseconds. With no argument it is 600 s, which gives 600 * 1000 =
            // 600000 ms.
            withTimeoutOrNull(seconds * 1000) {
                koin.get<FeedbackStore>().feedbacks
                    .map { list -> list.firstOrNull { it.id == "update-available" } }
                    .first { it == null || !it.isProcessing && it.progress == null && it.title != "Update available" }
                    .let(::listOfNotNull)
            }
        }?.let { it.firstOrNull() ?: return@StartCommand out.println("Not installed in the app: the download page or the store was opened (the log says why)") }
            ?: error("The updater did not finish within $seconds s")
        // The final notice becomes the command's outcome: a Warning intent fails the command, and
        // any other intent is printed.
        when {
            notice.intent == FeedbackIntent.Warning -> error("${notice.title}: ${notice.message}")
            else -> out.println("${notice.title}: ${notice.message}")
        }
    },
    StartCommand("open-link", "open-link <uri>") { koin, args, out ->
        val uri = args.getOrNull(0) ?: throw UsageException("A link is needed.")
        // A link that handleUri rejects fails the command. A link it accepts can leave pending
        // state, which the next three lines print only when it is non-null.
        if (!koin.get<DeepLinkRouter>().handleUri(uri)) error("Not a link the app opens: $uri")
        koin.get<SharedPlaylistState>().pendingInviteCode.value?.let { out.println("Pending playlist invite: $it") }
        koin.get<BillingCodeHolder>().state.value?.let { out.println("Pending redeem code: $it") }
        koin.get<SupporterReturnController>().status.value?.let { out.println("Supporter return: $it") }
    },
    StartCommand("flowfield", "flowfield [seconds]") { koin, args, out ->
        val seconds = args.getOrNull(0)?.let { it.toLongOrNull() ?: throw UsageException("Not a number: $it") } ?: 60
        // start() comes before the wait below so that the projection can produce an artifact for
        // the current snapshot.
        val projection = koin.get<FlowFieldProjection>()
        projection.start()
        // The layout of the library as it is now: the artifact built from the current snapshot's geometry, not a
        // cached one of an earlier library.
        val artifact = runBlocking {
            withTimeoutOrNull(seconds * 1000) {
                // Only the first snapshot is used. Its geometry hash identifies the artifact to
                // wait for.
                val geometryHash = koin.get<FlowFieldSnapshotSource>().observeSnapshots().first().geometryHash
                // The wait stops at a matching artifact or at a Failed state, whichever comes
                // first.
                val (artifact, state) = combine(projection.artifactFlow, projection.computationStateFlow, ::Pair)
                    .first { (artifact, state) -> artifact?.geometryHash == geometryHash || state is FlowFieldComputationState.Failed }
                // A matching artifact wins even if the state is Failed. Otherwise the predicate
                // above passed only because the state is Failed, so the cast holds and the failure
                // message becomes the error.
                artifact?.takeIf { it.geometryHash == geometryHash } ?: error((state as FlowFieldComputationState.Failed).message)
            }
        } ?: error("No layout within $seconds s")
        out.println("Layout ${artifact.geometryHash}: ${artifact.anchors.size} anchors, ${artifact.tracks.size} tracks, ${artifact.orphans.size} orphans")
        // Anchor, track and orphan positions are pooled as (x, y) pairs so that one bounding box
        // covers all of them.
        val points = artifact.anchors.map { it.x to it.y } + (artifact.tracks + artifact.orphans).map { it.x to it.y }
        // minOf and maxOf throw on an empty list, so the bounds line is skipped when the layout
        // has no points.
        if (points.isNotEmpty()) {
            out.println("Bounds x ${points.minOf { it.first }}..${points.maxOf { it.first }}, y ${points.minOf { it.second }}..${points.maxOf { it.second }}")
        }
        // Prints the five heaviest anchors, or fewer if there are fewer anchors.
        artifact.anchors.sortedByDescending { it.mass }.take(5).forEach { out.println("  ${it.listId}\t${it.mass} tracks") }
    },
    StartCommand("flags", "flags") { koin, _, out ->
        val states = koin.get<DevOptionsFlagStateSource>()
        val beta = koin.get<FeatureManager>()
        // Beta flags are read from FeatureManager, and every other enum flag is read from the
        // merged state source.
        DevOptionsFlag.entries.forEach { flag ->
            val value = if (flag in betaFlags) beta.getFlagState(flag).value else states.stateOf(flag).value
            out.println("${flag.key}\t${if (value) "on" else "off"}")
        }
        // The Play On switches and the live-sync flags are not DevOptionsFlag entries, so they are
        // listed separately under the names that the flag command accepts.
        out.println("$PLAY_ON\t${if (states.playOnEnabled.value) "on" else "off"}")
        out.println("$PLAY_ON_ALLOWED\t${if (states.playOnAllowed.value) "on" else "off"}")
        LiveSyncSupportRegistry.flagKeys.forEach { key ->
            out.println("$LIVE_SYNC_PREFIX$key\t${if (states.getFlagByName(key).value) "on" else "off"}")
        }
    },
    StartCommand("flag", "flag <name> <on|off|default>") { koin, args, out ->
        val name = args.getOrNull(0) ?: throw UsageException("A flag name is needed.")
        // "default" maps to null, which clears an override. A beta flag instead gets value ==
        // true, so "default" turns it off.
        val value = when (args.getOrNull(1)) {
            "on" -> true
            "off" -> false
            "default" -> null
            else -> throw UsageException("Say on, off or default.")
        }
        val overrides = koin.get<DevOptionsFlagStore>()
        val flag = DevOptionsFlag.entries.firstOrNull { it.key == name }
        // Non-null only when the name has the prefix. For example, "live-sync-abc" gives "abc".
        val liveSyncKey = name.removePrefix(LIVE_SYNC_PREFIX).takeIf { name.startsWith(LIVE_SYNC_PREFIX) }
        val states = koin.get<DevOptionsFlagStateSource>()
        // The order of the branches matters: a beta flag must match before the general enum
        // branch. It yields a null state because no merged flow is awaited for it.
        val state = when {
            // Beta flags are written through FeatureManager rather than the override store.
            flag != null && flag in betaFlags -> koin.get<FeatureManager>().setFlagEnabled(flag, value == true).let { null }
            flag != null -> states.stateOf(flag).also { overrides.setOverride(flag, value) }
            name == PLAY_ON -> states.playOnEnabled.also { overrides.setLocalToggleOverride(value) }
            name == PLAY_ON_ALLOWED -> states.playOnAllowed.also { overrides.setLocalOptInOverride(value) }
            liveSyncKey != null && liveSyncKey in LiveSyncSupportRegistry.flagKeys ->
                states.getFlagByName(liveSyncKey).also { overrides.setFlagByName(liveSyncKey, value) }
            else -> throw UsageException("No flag that can be set: $name")
        }
        // The merged state follows the override on the flags' own scope: the commands after this one see it.
        if (state != null && value != null) runBlocking { withTimeoutOrNull(2000) { state.first { it == value } } }
        // args[1] exists here, because a missing second argument already threw UsageException
        // above.
        out.println("$name: ${args[1]}")
    },
    StartCommand("settings", "settings") { koin, _, out ->
        RoamingPreferenceCatalog.collectPayloads(koin.get<PreferencesRepository>())
            .forEach { out.println("${it.key}\t${it.encodedValue}") }
    },
    StartCommand("setting", "setting <key> <value>") { koin, args, out ->
        val key = args.getOrNull(0) ?: throw UsageException("A setting key is needed.")
        // Everything after the key forms the value, so "setting k a b" stores "a b". With no value
        // words the value is the empty string.
        val value = args.drop(1).joinToString(" ")
        val preferences = koin.get<PreferencesRepository>()
        // Only keys in the roaming catalog can be set. The check comes before the lookup, whose !!
        // throws if no payload is found.
        if (!RoamingPreferenceCatalog.isSyncable(key)) throw UsageException("No setting that can be set: $key")
        val current = RoamingPreferenceCatalog.findPayload(key, preferences)!!
        // The new payload keeps the current value type and passes the raw text for applyPayload to
        // decode.
        RoamingPreferenceCatalog.applyPayload(preferences, PreferenceSyncPayload(key, current.valueType, value))
        // The value is read back so that the printed value is the stored encoding rather than the
        // input text.
        out.println("$key\t${RoamingPreferenceCatalog.findPayload(key, preferences)!!.encodedValue}")
    },
    StartCommand("logs", "logs [lines]") { _, args, out ->
        val count = args.getOrNull(0)?.let { it.toIntOrNull() ?: throw UsageException("Not a number: $it") } ?: 20
        // The log is read from a fixed path under the app data directory.
        val file = File(TangleDirectoryResolver.tangleDataDir(), "logs/app.log")
        out.println("Log file: ${file.absolutePath}")
        // A missing file is reported on the output without failing the command.
        if (!file.isFile) {
            out.println("No file log yet (only release builds write one)")
            return@StartCommand
        }
        // The whole file is read, and only the last count lines are printed. A count above the
        // file's length prints every line, and a negative count makes takeLast throw.
        file.readLines().takeLast(count).forEach(out::println)
    },
)

/** The local-only switches Play On waits for ([DevOptionsFlagStateSource.playOnEnabled], `playOnAllowed`). */
private const val PLAY_ON = "play-on"
/**
 * This is the name of the opt-in switch backed by playOnAllowed. It is accepted by the flag
 * command and listed by the flags command.
 */
private const val PLAY_ON_ALLOWED = "play-on-allowed"

/** The per-adapter live-sync flags are named `live-sync-<key>`, apart from the dev options of the same key. */
private const val LIVE_SYNC_PREFIX = "live-sync-"

/** The Dev Options setter of each flag. */
private fun DevOptionsFlagStore.setOverride(flag: DevOptionsFlag, value: Boolean?) = when (flag) {
    // The when is an expression over the enum, so it must be exhaustive: a new DevOptionsFlag
    // entry needs a branch here and in stateOf. A null value is passed through, which clears that
    // override.
    DevOptionsFlag.SPOTIFY -> setSpotifyOverride(value)
    DevOptionsFlag.TANGLE_ACCOUNT -> setTangleAccountOverride(value)
    DevOptionsFlag.CONTENT_CAPTURE -> setContentCaptureOverride(value)
    DevOptionsFlag.LOCAL_PERMALINK_SKIP_PARSE -> setLocalPermalinkSkipParseOverride(value)
    DevOptionsFlag.YOUTUBE_BACKGROUND_PLAYBACK -> setYoutubeBackgroundPlaybackOverride(value)
    DevOptionsFlag.COMBINE_TRACK_MATCHING -> setCombineTrackMatchingOverride(value)
    DevOptionsFlag.GHOST_CHANGES -> setGhostChangesOverride(value)
    DevOptionsFlag.INBOX -> setInboxOverride(value)
    DevOptionsFlag.INBOX_FEDIVERSE -> setInboxFediverseOverride(value)
    DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION -> setBandcampSubsonicCollectionOverride(value)
    DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS -> setBandcampPurchaseDownloadsOverride(value)
    DevOptionsFlag.BROWSER_EXTENSION -> setBrowserExtensionOverride(value)
    DevOptionsFlag.SHARED_PLAYLISTS -> setSharedPlaylistsOverride(value)
    DevOptionsFlag.REKORDBOX_LIVE_WRITE -> setRekordboxLiveWriteOverride(value)
    DevOptionsFlag.LIVE_SYNC_EVERYWHERE -> setLiveSyncEverywhereOverride(value)
    DevOptionsFlag.STORE_PURCHASE_DEMO -> setStorePurchaseDemoOverride(value)
    DevOptionsFlag.LABEL_STORE_DEMO -> setLabelStoreDemoOverride(value)
    DevOptionsFlag.SOUND_SIMILARITY -> setSoundSimilarityOverride(value)
    DevOptionsFlag.AUDIO_FINGERPRINTS -> setAudioFingerprintsOverride(value)
}

/** The state the program uses for each flag. */
private fun DevOptionsFlagStateSource.stateOf(flag: DevOptionsFlag): StateFlow<Boolean> = when (flag) {
    // The flag command waits on the flow returned here for the new value to appear, and the flags
    // command reads its current value.
    DevOptionsFlag.SPOTIFY -> spotifyEnabled
    DevOptionsFlag.TANGLE_ACCOUNT -> tangleAccountEnabled
    DevOptionsFlag.CONTENT_CAPTURE -> contentCaptureEnabled
    DevOptionsFlag.LOCAL_PERMALINK_SKIP_PARSE -> localPermalinkSkipParseEnabled
    DevOptionsFlag.YOUTUBE_BACKGROUND_PLAYBACK -> youtubeBackgroundPlaybackEnabled
    DevOptionsFlag.COMBINE_TRACK_MATCHING -> combineTrackMatchingEnabled
    DevOptionsFlag.GHOST_CHANGES -> ghostChangesEnabled
    DevOptionsFlag.INBOX -> inboxEnabled
    DevOptionsFlag.INBOX_FEDIVERSE -> inboxFediverseEnabled
    DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION -> bandcampSubsonicCollectionEnabled
    DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS -> bandcampPurchaseDownloadsEnabled
    DevOptionsFlag.BROWSER_EXTENSION -> browserExtensionEnabled
    DevOptionsFlag.SHARED_PLAYLISTS -> sharedPlaylistsEnabled
    DevOptionsFlag.REKORDBOX_LIVE_WRITE -> rekordboxLiveWriteEnabled
    DevOptionsFlag.LIVE_SYNC_EVERYWHERE -> liveSyncEverywhereEnabled
    DevOptionsFlag.STORE_PURCHASE_DEMO -> storePurchaseDemoEnabled
    DevOptionsFlag.LABEL_STORE_DEMO -> labelStoreDemoEnabled
    DevOptionsFlag.SOUND_SIMILARITY -> soundSimilarityEnabled
    DevOptionsFlag.AUDIO_FINGERPRINTS -> audioFingerprintsEnabled
}
