package com.velnoro.p3.platform.discogs

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.music.platform.AuthState
import com.velnoro.p3.platform.BandcampApiClient
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuthManager
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.api.DiscogsAuthApi
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.p3.platform.tidal.api.TidalAuthManager
import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.platform.youtube.api.YouTubeApi
import com.velnoro.p3.platform.youtube.api.YouTubeAuthApi
import com.velnoro.platform.spotify.api.AuthApiUtils
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The start commands of the platforms of part platforms-b: YouTube, TIDAL, Apple Music, Discogs and
 * Bandcamp. Each runs through the classes the Koin graph holds.
 */
val platformsBStartCommands: List<StartCommand> = listOf(
    StartCommand("platform-connect", "platform-connect <youtube|tidal|applemusic|discogs> [seconds]") { koin, args, out ->
        val seconds = args.getOrNull(1)?.toLongOrNull() ?: 130L
        // The sign-in page's address is printed instead of opened, so a run without a browser can follow it.
        AuthApiUtils.outputSink = { url -> out.println("Open this address to sign in: $url") }
        try {
            runBlocking {
                // Each sign-in waits for its callback on its local port.
                val signIn: StateFlow<AuthState> = when (args.getOrNull(0)?.lowercase()) {
                    "youtube" -> koin.get<YouTubeAuthApi>().run { startAuthentication(); state }
                    "tidal" -> koin.get<TidalAuthManager>().run { beginAuthFlow(); authState }
                    "applemusic" -> koin.get<AppleMusicAuthManager>().run { beginAuthFlow(); authState }
                    "discogs" -> koin.get<DiscogsAuthApi>().run { startAuth(); state }
                    else -> throw UsageException("A platform is needed: youtube, tidal, applemusic or discogs.")
                }
                val result = withTimeoutOrNull(seconds * 1000) {
                    signIn.first { it is AuthState.Authenticated || it is AuthState.Error }
                } ?: error("No sign-in within $seconds s")
                if (result is AuthState.Error) error(result.message)
                out.println("Connected")
            }
        } finally {
            AuthApiUtils.outputSink = null
        }
    },
    StartCommand("platform-sync", "platform-sync <youtube|tidal|applemusic|discogs> [listId...]") { koin, args, out ->
        val type = when (args.getOrNull(0)?.lowercase()) {
            "youtube" -> SourceType.YouTube
            "tidal" -> SourceType.Tidal
            "applemusic" -> SourceType.AppleMusic
            "discogs" -> SourceType.Discogs
            else -> throw UsageException("A platform is needed: youtube, tidal, applemusic or discogs.")
        }
        val filter = args.drop(1).toSet().takeIf { it.isNotEmpty() }
        runBlocking {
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
                    out.println("${bundle.snapshot.tagIdAtSource}\t${bundle.pendingTag.name}: ${bundle.snapshot.items.size} items, ${bundle.pendingTracks.size} tracks read")
                }
            }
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
            val items = if (args.getOrNull(1) == "wishlist") client.fetchWishlist(fanId) else client.fetchCollection(fanId)
            items.tralbums.orEmpty().forEach { out.println("${it.tralbumType}${it.tralbumId}\t${it.bandName} - ${it.itemTitle}") }
            out.println("${items.tralbums.orEmpty().size} items")
        }
    },
)
