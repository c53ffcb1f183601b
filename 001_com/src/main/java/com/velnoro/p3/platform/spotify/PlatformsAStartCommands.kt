package com.velnoro.p3.platform.spotify

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.catalog.platform.mock.MockDataController
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.importer.platform.spotifycsv.SpotifyCsvImporter
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.PreparedSearchQuery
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
        val name = args.getOrNull(1) ?: File(path).nameWithoutExtension
        runBlocking {
            val csv = koin.get<SourceRepository>().createSpotifyCsv(name, File(path).absolutePath)
                .getOrNull() ?: error("Could not add the CSV source $name")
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
        connect(out, auth.state) { auth.startAuthorization() }
    },
    StartCommand("spotify-playlists", "spotify-playlists") { koin, _, out ->
        runBlocking {
            koin.get<SpotifyApi>().getUserPlaylists().forEach { out.println("${it.id}\t${it.name}") }
        }
    },
    StartCommand("soundcloud-connect", "soundcloud-connect") { koin, _, out ->
        val auth = koin.get<SoundCloudAuth>()
        connect(out, auth.state) { auth.startAuthFlow() }
    },
    StartCommand("soundcloud-playlists", "soundcloud-playlists") { koin, _, out ->
        runBlocking {
            val soundcloud = koin.get<SoundcloudSource>()
            soundcloud.getPlaylists().forEach { out.println("${it.id}\t${it.title}") }
            out.println("${soundcloud.fetchLikes().size} liked tracks")
        }
    },
    StartCommand("platform-sync-a", "platform-sync-a <spotify|soundcloud> [listId...]") { koin, args, out ->
        val type = when (args.getOrNull(0)?.lowercase()) {
            "spotify" -> SourceType.Spotify
            "soundcloud" -> SourceType.Soundcloud
            else -> throw UsageException("A platform is needed: spotify or soundcloud.")
        }
        runBlocking { syncPlatform(koin, type, args.drop(1).toSet().takeIf { it.isNotEmpty() }, out) }
    },
    StartCommand("subsonic-connect", "subsonic-connect <serverUrl> <username> <password>") { koin, args, out ->
        if (args.size < 3) throw UsageException("A server URL, a username and a password are needed.")
        runBlocking {
            val connector = koin.get<OpenSubsonicConnector>()
            val server = connector.connect(args[0]).fold({ error("Server not reached: $it") }, { it })
            out.println("Server ${server.serverUrl} (${server.profile}, version ${server.serverVersion ?: "?"})")
            val selection = connector.connectAccount(server, args[1], args[2], null, null, null, false)
                .fold({ error("Sign-in refused: $it") }, { it })
            when (selection) {
                is ServerSelection.Server -> out.println("Connected: source ${selection.source.id} ${selection.account.username}@${selection.account.serverUrl}")
                ServerSelection.Bandcamp -> out.println("Connected: Bandcamp")
            }
        }
    },
    StartCommand("subsonic-search", "subsonic-search <text...>") { koin, args, out ->
        val text = args.joinToString(" ").takeIf { it.isNotBlank() } ?: throw UsageException("Search text is needed.")
        runBlocking {
            val query = PreparedSearchQuery(originalTrack = null, artist = "", title = text, rawQuery = text)
            koin.get<OpenSubsonicSearch>().search(query, text).candidates.forEach { out.println(it) }
        }
    },
    StartCommand("subsonic-stream", "subsonic-stream <sourceId> <songId>") { koin, args, out ->
        val sourceId = args.getOrNull(0)?.toLongOrNull() ?: throw UsageException("A source id is needed.")
        val songId = args.getOrNull(1) ?: throw UsageException("A song id is needed.")
        runBlocking {
            val source = koin.get<SourceRepository>().get(sourceId)?.source ?: error("No source $sourceId")
            out.println(koin.get<OpenSubsonicStreamResolver>().getStreamUrl(source, songId) ?: "No stream URL")
        }
    },
    StartCommand("platform-search", "platform-search <spotify|soundcloud|opensubsonic|...> <text or link...>") { koin, args, out ->
        val type = args.getOrNull(0)?.let(MusicPermalinkParser::sourceFromKey) ?: throw UsageException("A platform is needed.")
        val query = args.drop(1).joinToString(" ").takeIf { it.isNotBlank() } ?: throw UsageException("Search text is needed.")
        runBlocking {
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
            val resolved = koin.get<PermalinkResolver>().resolveUrl(url) ?: error("Not a track link: $url")
            out.println("${resolved.sourceType}\t${resolved.idAtSource}\t${resolved.artistAndTitle()}")
        }
    },
    StartCommand("mock-platforms", "mock-platforms <on|off|change|stress|reset>") { koin, args, out ->
        val mocks = koin.get<MockDataController>()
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

/** Starts a sign-in, prints the URL to open and waits for the callback (two minutes at most). */
private fun connect(out: PrintStream, state: StateFlow<AuthState>, start: suspend () -> Unit) {
    AuthApiUtils.outputSink = { url -> out.println("Open this address to sign in: $url") }
    try {
        runBlocking {
            start()
            val result = withTimeoutOrNull(130_000) {
                state.first { it is AuthState.Authenticated || it is AuthState.Error }
            }
            when (result) {
                is AuthState.Authenticated -> out.println("Connected.")
                is AuthState.Error -> error(result.message)
                else -> error("No sign-in within two minutes.")
            }
        }
    } finally {
        AuthApiUtils.outputSink = null
    }
}

private suspend fun syncPlatform(koin: Koin, type: SourceType, filter: Set<String>?, out: PrintStream) {
    val source = koin.get<SourceRepository>().getOrCreate(type) ?: error("No $type source")
    val backend = koin.getAll<SyncBackend>().firstOrNull { it.supports(type) } ?: error("No sync backend for $type")
    val tracks = koin.get<TrackRepository>()
    backend.observeChanges(filter).collect { update ->
        val bundles = when (update) {
            is SyncUpdate.Bundle -> listOf(update.bundle)
            is SyncUpdate.Success -> update.bundles
            is SyncUpdate.Error -> error(update.message)
            is SyncUpdate.Unauthorized -> error(update.message)
            is SyncUpdate.Progress -> emptyList<Nothing>().also { out.println(update.message) }
            is SyncUpdate.Tracks -> emptyList()
        }
        bundles.forEach { bundle ->
            tracks.bulkSaveFromSource(source, bundle.pendingTracks.toList(), listOf(bundle.pendingTag))
            out.println("${bundle.snapshot.tagIdAtSource}\t${bundle.pendingTag.name}: ${bundle.snapshot.items.size} items")
        }
    }
}

private fun printEvent(event: SyncEvent, out: PrintStream) {
    when (event) {
        is SyncEvent.Failed -> error(event.message ?: event.title)
        else -> out.println("${event.title}: ${event.message ?: (event as? SyncEvent.InProgress)?.currentActivity.orEmpty()}")
    }
}
