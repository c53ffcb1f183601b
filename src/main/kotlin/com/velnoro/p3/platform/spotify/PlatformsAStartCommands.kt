/*
 * Runs platform work from the command line: each StartCommand gets its services from the Koin
 * graph, reads its arguments and blocks on coroutine calls with runBlocking. The sign-in commands
 * set AuthApiUtils.outputSink so that sign-in URLs print to the command's stream, and clear it in
 * a finally block. connect starts a sign-in, waits on the auth state flow for a final state, then
 * gets or creates the library source. The CSV import passes its event flow through printEvent and
 * holds any failure back until the flow ends. mock-platforms waits for the mock status to settle
 * before printing it.
 */
package com.velnoro.p3.platform.spotify

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.catalog.platform.mock.MockDataController
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.importer.platform.spotifycsv.SpotifyCsvImporter
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.PreparedSearchQuery
import com.velnoro.music.platform.opensubsonic.OpenSubsonicCache
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnector
import com.velnoro.music.platform.opensubsonic.OpenSubsonicSearch
import com.velnoro.music.platform.opensubsonic.OpenSubsonicStreamResolver
import com.velnoro.music.platform.opensubsonic.ServerSelection
import com.velnoro.p3.platform.soundcloud.SoundcloudSource
import com.velnoro.p3.platform.soundcloud.auth.SoundCloudAuth
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.platform.search.PlatformTrackFinder
import com.velnoro.platform.search.permalink.MusicPermalinkParser
import com.velnoro.platform.search.permalink.PermalinkResolver
import com.velnoro.platform.spotify.api.AuthApiUtils
import com.velnoro.platform.spotify.api.SpotifyApi
import com.velnoro.platform.spotify.api.SpotifyAuthManager
import java.io.File
import java.io.PrintStream
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.Koin

/**
 * The start commands of part platforms-a: the Spotify CSV import, Spotify, SoundCloud, OpenSubsonic servers,
 * search and links, and the mock platforms. Each runs through the classes the Koin graph holds.
 */
val platformsAStartCommands: List<StartCommand> = listOf(
    StartCommand("spotify-csv-import", "spotify-csv-import <file.csv> [name]") { koin, args, out ->
        val path = args.getOrNull(0) ?: throw UsageException("A CSV file is needed.")
        // Without a name argument, the file name minus its extension names the source, so
        // "liked.csv" gives "liked".
        val name = args.getOrNull(1) ?: File(path).nameWithoutExtension
        runBlocking {
            // The absolute path is stored so that a relative path given here still finds the file
            // later; a failed result ends the command with an error.
            val csv = koin.get<SourceRepository>().createSpotifyCsv(name, File(path).absolutePath)
                .getOrNull() ?: error("Could not add the CSV source $name")
            // Failed events are kept here rather than printed, and a later one replaces an earlier
            // one; all other events print as they arrive.
            var failure: SyncEvent.Failed? = null
            koin.get<SpotifyCsvImporter>().importFlow(csv, path).collect { event ->
                if (event is SyncEvent.Failed) failure = event else printEvent(event, out)
            }
            // Failed after the flow has ended: the importer's own catch must not see the failure.
            failure?.let { error(it.message ?: it.title) }
        }
    },
    StartCommand("spotify-connect", "spotify-connect") { koin, _, out ->
        val auth = koin.get<SpotifyAuthManager>()
        // connect waits on auth.state, so startAuthorization has to move that flow to
        // Authenticated or Error before the wait runs out.
        connect(koin, SourceType.Spotify, out, auth.state) { auth.startAuthorization() }
    },
    StartCommand("spotify-playlists", "spotify-playlists") { koin, _, out ->
        runBlocking {
            koin.get<SpotifyApi>().getUserPlaylists().forEach { out.println("${it.id}\t${it.name}") }
        }
    },
    StartCommand("soundcloud-connect", "soundcloud-connect") { koin, _, out ->
        val auth = koin.get<SoundCloudAuth>()
        connect(koin, SourceType.Soundcloud, out, auth.state) { auth.startAuthFlow() }
    },
    StartCommand("soundcloud-playlists", "soundcloud-playlists") { koin, _, out ->
        runBlocking {
            val soundcloud = koin.get<SoundcloudSource>()
            soundcloud.getPlaylists().forEach { out.println("${it.id}\t${it.title}") }
            out.println("${soundcloud.fetchLikes().size} liked tracks")
        }
    },
    StartCommand("subsonic-connect", "subsonic-connect <serverUrl> <username> <password> [funkwhale]") { koin, args, out ->
        if (args.size < 3) throw UsageException("A server URL, a username and a password are needed.")
        // Sign-in URLs from the Funkwhale step print to this command's stream; the finally block
        // clears the sink even when a step throws.
        AuthApiUtils.outputSink = { url -> out.println("Open this address to sign in: $url") }
        try { runBlocking {
            val connector = koin.get<OpenSubsonicConnector>()
            // fold turns a failed connection into an exception that carries the error value and
            // passes a reached server through.
            val server = connector.connect(args[0]).fold({ error("Server not reached: $it") }, { it })
            out.println("Server ${server.serverUrl} (${server.profile}, version ${server.serverVersion ?: "?"})")
            // A Funkwhale server also signs in through its own OAuth page; the code comes back on this machine.
            val funkwhale = if (args.getOrNull(3) == "funkwhale") {
                val start = connector.obtainFunkwhaleClient(server.serverUrl).fold({ error("Funkwhale sign-in not started: $it") }, { it })
                // The wait is given the authorize URL and the PKCE state of this start; a null
                // code ends the command.
                val code = koin.get<OpenSubsonicCache>().awaitAuthCode(start.authorizeUrl, start.pkce.state)
                    ?: error("No Funkwhale sign-in.")
                connector.completeFunkwhaleSignIn(start, code, args[1]).fold({ error("Funkwhale sign-in refused: $it") }, { it })
            } else {
                null
            }
            // The username and password come from the second and third arguments; funkwhale is
            // null unless the fourth argument was exactly "funkwhale".
            val selection = connector.connectAccount(server, args[1], args[2], null, funkwhale, null, false)
                .fold({ error("Sign-in refused: $it") }, { it })
            // A connection ends either as a server source with its account or as Bandcamp, and
            // each case prints its own line.
            when (selection) {
                is ServerSelection.Server -> out.println("Connected: source ${selection.source.id} ${selection.account.username}@${selection.account.serverUrl}")
                ServerSelection.Bandcamp -> out.println("Connected: Bandcamp")
            }
        } } finally {
            AuthApiUtils.outputSink = null
        }
    },
    StartCommand("subsonic-search", "subsonic-search <text...>") { koin, args, out ->
        val text = args.joinToString(" ").takeIf { it.isNotBlank() } ?: throw UsageException("Search text is needed.")
        runBlocking {
            // The whole text becomes both title and raw query with an empty artist, because the
            // command does not split artist from title.
            val query = PreparedSearchQuery(originalTrack = null, artist = "", title = text, rawQuery = text)
            koin.get<OpenSubsonicSearch>().search(query, text).candidates.forEach { out.println(it) }
        }
    },
    StartCommand("subsonic-stream", "subsonic-stream <sourceId> <songId>") { koin, args, out ->
        val sourceId = args.getOrNull(0)?.toLongOrNull() ?: throw UsageException("A source id is needed.")
        val songId = args.getOrNull(1) ?: throw UsageException("A song id is needed.")
        runBlocking {
            // An unknown source id ends with an error; when the resolver returns null, "No stream
            // URL" is printed instead.
            val source = koin.get<SourceRepository>().get(sourceId)?.source ?: error("No source $sourceId")
            out.println(koin.get<OpenSubsonicStreamResolver>().getStreamUrl(source, songId) ?: "No stream URL")
        }
    },
    StartCommand("platform-search", "platform-search <spotify|soundcloud|youtube|tidal|applemusic|bandcamp> <text or link...>") { koin, args, out ->
        val type = args.getOrNull(0)?.let(MusicPermalinkParser::sourceFromKey) ?: throw UsageException("A platform is needed.")
        // OpenSubsonic servers are not in the platform search list; subsonic-search searches them.
        if (type == SourceType.OpenSubsonic) throw UsageException("OpenSubsonic servers are searched with subsonic-search.")
        // Every argument after the platform key joins into the query, so "platform-search spotify
        // daft punk" searches for "daft punk".
        val query = args.drop(1).joinToString(" ").takeIf { it.isNotBlank() } ?: throw UsageException("Search text is needed.")
        runBlocking {
            // The returned pairs each hold a track and a score; a null score prints as an empty
            // third column.
            val matches = koin.get<PlatformTrackFinder>().findMatches(null, type, query)
            matches.forEach { (track, score) ->
                out.println("${track.idAtSource}\t${track.artist.orEmpty()} - ${track.title.orEmpty()}\t${score ?: ""}")
            }
            out.println("${matches.size} matches")
        }
    },
    StartCommand("resolve-link", "resolve-link <url>") { koin, args, out ->
        val url = args.getOrNull(0) ?: throw UsageException("A link is needed.")
        runBlocking {
            // resolveUrl returns null for a link it cannot map to a track, and that ends the
            // command with an error.
            val resolved = koin.get<PermalinkResolver>().resolveUrl(url) ?: error("Not a track link: $url")
            out.println("${resolved.sourceType}\t${resolved.idAtSource}\t${resolved.artistAndTitle()}")
        }
    },
    StartCommand("mock-platforms", "mock-platforms <on|off|change|stress|reset>") { koin, args, out ->
        val mocks = koin.get<MockDataController>()
        // A missing or unknown argument throws before anything else runs, so args[0] below is
        // reached only when one of the five keys matched.
        when (args.getOrNull(0)) {
            "on" -> mocks.setMockEnabled(true)
            "off" -> mocks.setMockEnabled(false)
            "change" -> mocks.changePlaylists()
            "stress" -> mocks.loadStressLibrary()
            "reset" -> mocks.resetFakeData()
            else -> throw UsageException("on, off, change, stress or reset")
        }
        if (args[0] == "on" || args[0] == "off") {
            out.println("Mock platforms: ${if (mocks.isMockEnabled) "on" else "off"}")
        } else {
            // The change runs on the app scope; its status tells when it is done.
            val done = runBlocking { withTimeoutOrNull(60_000) { mocks.status.first { it != null && !it.endsWith("…") } } }
            out.println(done ?: mocks.status.value.orEmpty())
        }
    },
)

/**
 * Starts a sign-in, prints the URL to open and waits for the callback (two minutes at most); the connected platform
 * becomes a source of the library.
 */
private fun connect(koin: Koin, type: SourceType, out: PrintStream, state: StateFlow<AuthState>, start: suspend () -> Unit) {
    // The sink prints the sign-in URL that the start function produces.
    AuthApiUtils.outputSink = { url -> out.println("Open this address to sign in: $url") }
    try {
        runBlocking {
            start()
            // 130,000 ms is two minutes and ten seconds; first returns the first Authenticated or
            // Error value, including one already held by the StateFlow when collection starts.
            val result = withTimeoutOrNull(130_000) {
                state.first { it is AuthState.Authenticated || it is AuthState.Error }
            }
            when (result) {
                is AuthState.Authenticated -> {
                    // Only after a successful sign-in is the source looked up or created; a null
                    // from the repository ends the command with an error.
                    val source = koin.get<SourceRepository>().getOrCreate(type) ?: error("No $type source")
                    out.println("Connected: source ${source.id} ${source.displayName}")
                }
                is AuthState.Error -> error(result.message)
                else -> error("No sign-in within two minutes.")
            }
        }
    } finally {
        // The sink is cleared whether sign-in succeeds, fails or times out, so later URLs do not
        // go to this stream.
        AuthApiUtils.outputSink = null
    }
}

/**
 * Throws on Failed; any other event prints its title and message, falling back to the InProgress
 * activity or to an empty string.
 */
private fun printEvent(event: SyncEvent, out: PrintStream) {
    when (event) {
        is SyncEvent.Failed -> error(event.message ?: event.title)
        else -> out.println("${event.title}: ${event.message ?: (event as? SyncEvent.InProgress)?.currentActivity.orEmpty()}")
    }
}
