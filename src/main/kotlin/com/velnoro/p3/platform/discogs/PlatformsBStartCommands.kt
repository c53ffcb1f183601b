/*
 * Defines command-line start commands that connect, sync and query the YouTube, TIDAL, Apple
 * Music, Discogs and Bandcamp platforms. Each command takes its services from the Koin container
 * it is handed and prints results to the given stream. Commands that take arguments check them
 * first and throw UsageException when one is missing or bad. The suspending work then runs inside
 * runBlocking, which blocks the calling thread until it ends. platformType maps a platform name to
 * a SourceType for platform-connect and platform-sync, and signIn drives the sign-in of every
 * platform except Bandcamp.
 */
package com.velnoro.p3.platform.discogs

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.BandcampSyncer
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnector
import com.velnoro.p3.platform.BandcampApiClient
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuthManager
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.api.DiscogsAuthApi
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.p3.platform.tidal.api.TidalAuthManager
import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.platform.youtube.api.YouTubeApi
import com.velnoro.p3.platform.youtube.api.YouTubeAuthApi
import com.velnoro.platform.spotify.api.AuthApiUtils
import java.io.PrintStream
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.Koin

/**
 * The start commands of the platforms of part platforms-b: YouTube, TIDAL, Apple Music, Discogs and
 * Bandcamp. Each runs through the classes the Koin graph holds.
 */
@OptIn(ExperimentalCoroutinesApi::class)
val platformsBStartCommands: List<StartCommand> = listOf(
    StartCommand("platform-connect", "platform-connect <youtube|tidal|applemusic|discogs> [seconds] | platform-connect bandcamp <username>") { koin, args, out ->
        val type = platformType(args.getOrNull(0))
        runBlocking {
            // Bandcamp skips signIn. A Left from connect becomes an exception carrying the error's
            // message or, when there is none, its class name.
            if (type == SourceType.Bandcamp) {
                // A Bandcamp fan is connected by name: the public collection and wishlist need no sign-in.
                val username = args.getOrNull(1) ?: throw UsageException("A Bandcamp username is needed.")
                koin.get<BandcampSyncer>().connect(username).onLeft { error("Bandcamp fan $username not connected: ${it.message ?: it::class.simpleName}") }
            } else {
                // A missing or non-numeric second argument gives the 130-second default, so
                // platform-connect tidal 60 waits one minute.
                signIn(koin, type, args.getOrNull(1)?.toLongOrNull() ?: 130L, out)
            }
            // As the connect flow does, the connected platform becomes a source of the library, synced by `sync`.
            val source = koin.get<SourceRepository>().getOrCreate(type) ?: error("No $type source")
            // Reached only after a successful sign-in or Bandcamp connect, since both paths throw
            // on failure.
            out.println("Connected: source ${source.id} ${source.displayName}")
        }
    },
    StartCommand("platform-sync", "platform-sync <youtube|tidal|applemusic|discogs|bandcamp> [listId...]") { koin, args, out ->
        val type = platformType(args.getOrNull(0))
        runBlocking {
            // Only the first source of the type is used.
            val source = koin.get<SourceRepository>().getByType(type).firstOrNull()?.source
                ?: throw UsageException("${args[0]} is not connected: platform-connect ${args[0]} first.")
            // The program's own source sync, with its snapshots; list ids narrow it to those lists.
            val snapshots = koin.get<TagSnapshotRepository>()
            // With list ids, flatMapConcat collects each id's flow to the end before starting the
            // next, so platform-sync tidal a b prints all of a's events before b's.
            val events = if (args.size < 2) snapshots.syncEvents(source) else args.drop(1).asFlow().flatMapConcat { snapshots.eventsFor(source, it) }
            // Keeps the last Failed event. Every event is still printed, and the command fails
            // only after the flow ends.
            var failed: SyncEvent.Failed? = null
            events.collect { event ->
                if (event is SyncEvent.Failed) failed = event
                out.println(listOfNotNull(event::class.simpleName, event.title, event.message).joinToString(": "))
            }
            // Throws with the failure's message, or with its title when the message is null or
            // empty.
            failed?.let { error(it.message.orEmpty().ifEmpty { it.title }) }
        }
    },
    StartCommand("bandcamp-full-access", "bandcamp-full-access <username> <password>") { koin, args, out ->
        if (args.size < 2) throw UsageException("A Bandcamp username and password are needed.")
        runBlocking {
            val connector = koin.get<OpenSubsonicConnector>()
            // fold turns an unreachable server into an exception and otherwise yields the server.
            val server = connector.connect("bandcamp.com").fold({ error("Bandcamp not reached: $it") }, { it })
            // Full access goes through Bandcamp's Subsonic API, allowed while its dev option is on.
            val allowed = koin.get<DevOptionsFlagStateSource>().bandcampSubsonicCollectionEnabled.value
            // The dev option's current value is read once and passed as the last argument.
            connector.connectAccount(server, args[0], args[1], null, null, null, allowed)
                .fold({ error("Bandcamp full access refused: $it") }, { out.println("Connected: Bandcamp full access for ${args[0]}") })
        }
    },
    StartCommand("youtube-playlists", "youtube-playlists") { koin, _, out ->
        runBlocking { koin.get<YouTubeApi>().fetchPlaylists().forEach { out.println("${it.id}\t${it.snippet.title}") } }
    },
    StartCommand("tidal-playlists", "tidal-playlists") { koin, _, out ->
        runBlocking { koin.get<TidalApi>().fetchUserPlaylists().forEach { out.println("${it.id}\t${it.title}") } }
    },
    StartCommand("tidal-manifest", "tidal-manifest <trackId> [Dash|Hls]") { koin, args, out ->
        val trackId = args.getOrNull(0) ?: throw UsageException("A TIDAL track id is needed.")
        // The type name matches case-insensitively. An unknown name is a usage error, and an
        // absent one falls back to Hls.
        val type = args.getOrNull(1)?.let { name -> TidalManifestType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: throw UsageException("Dash or Hls") }
            ?: TidalManifestType.Hls
        runBlocking {
            val manifest = koin.get<TidalApi>().getManifest(trackId, type)
            out.println("${manifest.uri}${if (manifest.isPreview) " (preview: ${manifest.previewReason})" else ""}")
        }
    },
    StartCommand("discogs-want", "discogs-want <add|remove> <releaseId>") { koin, args, out ->
        val releaseId = args.getOrNull(1)?.toLongOrNull() ?: throw UsageException("A release id is needed.")
        runBlocking {
            val api = koin.get<DiscogsApi>()
            // The when yields the call's Result, so getOrThrow throws before the confirmation is
            // printed. The release id is checked before the action word.
            when (args[0]) {
                "add" -> api.addToWantlist(releaseId)
                "remove" -> api.removeFromWantlist(releaseId)
                else -> throw UsageException("add or remove")
            }.getOrThrow()
            out.println("Wantlist ${args[0]}: $releaseId")
        }
    },
    StartCommand("bandcamp-collection", "bandcamp-collection <username> [wishlist]") { koin, args, out ->
        val username = args.getOrNull(0) ?: throw UsageException("A Bandcamp username is needed.")
        runBlocking {
            val client = koin.get<BandcampApiClient>()
            val fanId = client.fetchFanId(username)
            // Only the exact word wishlist switches lists; any other second argument lists the
            // collection.
            val items = if (args.getOrNull(1) == "wishlist") client.fetchWishlist(fanId) else client.fetchCollection(fanId)
            // Each line joins the item type directly to its id. A null tralbums prints no items
            // and a count of 0.
            items.tralbums.orEmpty().forEach { out.println("${it.tralbumType}${it.tralbumId}\t${it.bandName} - ${it.itemTitle}") }
            out.println("${items.tralbums.orEmpty().size} items")
        }
    },
)

/**
 * Case-insensitive; a null or unknown name is a usage error.
 */
private fun platformType(name: String?): SourceType = when (name?.lowercase()) {
    "youtube" -> SourceType.YouTube
    "tidal" -> SourceType.Tidal
    "applemusic" -> SourceType.AppleMusic
    "discogs" -> SourceType.Discogs
    "bandcamp" -> SourceType.Bandcamp
    else -> throw UsageException("A platform is needed: youtube, tidal, applemusic, discogs or bandcamp.")
}

/** Starts the platform's sign-in, prints the address to open and waits for its callback on its local port. */
private suspend fun signIn(koin: Koin, type: SourceType, seconds: Long, out: PrintStream) {
    // The sign-in page's address is printed instead of opened, so a run without a browser can follow it.
    AuthApiUtils.outputSink = { url -> out.println("Open this address to sign in: $url") }
    // The finally resets the sink even on timeout or a failed sign-in.
    try {
        // Each branch starts its platform's sign-in and returns that manager's state flow; any
        // type not named here is handled as Discogs.
        val signIn: StateFlow<AuthState> = when (type) {
            SourceType.YouTube -> koin.get<YouTubeAuthApi>().run { startAuthentication(); state }
            SourceType.Tidal -> koin.get<TidalAuthManager>().run { beginAuthFlow(); authState }
            SourceType.AppleMusic -> koin.get<AppleMusicAuthManager>().run { beginAuthFlow(); authState }
            else -> koin.get<DiscogsAuthApi>().run { startAuth(); state }
        }
        // Seconds become milliseconds. The wait stops at the first Authenticated or Error state,
        // and a timeout's null becomes an error.
        val result = withTimeoutOrNull(seconds * 1000) {
            signIn.first { it is AuthState.Authenticated || it is AuthState.Error }
        } ?: error("No sign-in within $seconds s")
        if (result is AuthState.Error) error(result.message)
    } finally {
        AuthApiUtils.outputSink = null
    }
}
