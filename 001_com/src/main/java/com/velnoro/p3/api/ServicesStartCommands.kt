package com.velnoro.p3.api

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.library.domain.inbox.InboxRepository
import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.api.sharedplaylist.InviteLinkParser
import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sync.CollectionPushRequest
import com.velnoro.p3.api.sync.EntityMutation
import com.velnoro.p3.platform.capture.ContentCapture
import com.velnoro.p3.platform.playon.DeviceStateHolder
import com.velnoro.p3.platform.playon.PlatformDetector
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.platform.auth.AuthApi
import com.velnoro.platform.auth.AuthApi2
import com.velnoro.platform.auth.AuthEvent
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.billing.OfferState
import com.velnoro.platform.billing.SupporterOfferRepository
import com.velnoro.p3.platform.browserextension.BrowserExtensionClient
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The start commands of the services: account, collection sync, shared playlists, inbox, capture, play-on, offers. */
val servicesStartCommands: List<StartCommand> = listOf(
    StartCommand("register", "register <email> <password>") { koin, args, out ->
        val (email, password) = credentials(args)
        val result = runBlocking { koin.get<AuthApi>().register(email, password, null, false) }
        val registered = success(result, "register")
        out.println("Registered ${registered.email} (${registered.userId}): ${registered.message}")
        val access = registered.accessToken
        val refresh = registered.refreshToken
        if (access != null && refresh != null) {
            koin.get<AuthStateService>().onSignedIn(registered.userId, registered.email, access, refresh, registered.tier)
            out.println("Signed in, tier ${registered.tier}")
        }
    },
    StartCommand("login", "login <email> <password>") { koin, args, out ->
        val (email, password) = credentials(args)
        val login = success(runBlocking { koin.get<AuthApi>().login(email, password, false) }, "login")
        val userId = login.userId ?: error("The server named no user id.")
        val refresh = login.refreshToken ?: error("The server gave no refresh token.")
        koin.get<AuthStateService>().onSignedIn(userId, email, login.accessToken, refresh, login.tier)
        out.println("Signed in as $email ($userId), tier ${login.tier}")
    },
    StartCommand("whoami", "whoami") { koin, _, out ->
        val me = runBlocking { koin.get<AuthApi2>().getMe() }.getOrThrow()
        out.println("${me.email ?: "(no email)"} (${me.userId}), tier ${me.tier}" + (me.username?.let { ", @$it" } ?: ""))
    },
    StartCommand("collection-push", "collection-push <entityType> <entityKey> <payloadJson> [deleted]") { koin, args, out ->
        if (args.size < 3) throw UsageException("An entity type, key and payload are needed.")
        val label = koin.get<SyncLabel>()
        val mutation = EntityMutation(args[0], args[1], args[2], deleted = args.getOrNull(3) == "deleted", updatedAtMs = System.currentTimeMillis())
        val response = runBlocking {
            koin.get<CollectionSyncClient>().pushChanges(CollectionPushRequest(label.label, label.detail, listOf(mutation)))
        }.getOrThrow()
        out.println("Accepted ${response.accepted.size} of 1; server revision ${response.highestServerSeq}")
    },
    StartCommand("collection-pull", "collection-pull [sinceRevision]") { koin, args, out ->
        var since = args.getOrNull(0)?.let { it.toLongOrNull() ?: throw UsageException("The revision must be a number.") } ?: 0L
        val client = koin.get<CollectionSyncClient>()
        var count = 0
        runBlocking {
            do {
                val page = client.pull(since, 500).getOrThrow()
                page.entities.forEach { out.println("${it.serverSeq}\t${it.entityType}\t${it.entityKey}\t${if (it.deleted) "(deleted)" else it.payloadJson}") }
                count += page.entities.size
                since = page.nextSince
            } while (page.hasMore)
        }
        out.println("$count records; server revision $since")
    },
    StartCommand("share-playlist", "share-playlist <name> [collaborative]") { koin, args, out ->
        val name = args.firstOrNull { it != "collaborative" } ?: throw UsageException("A playlist name is needed.")
        val state = runBlocking {
            koin.get<SharedPlaylistClient>().createSharedPlaylist(UUID.randomUUID().toString(), name, SharedListKind.PLAYLIST, null, "collaborative" in args)
        }.getOrThrow()
        out.println("Shared \"${state.name}\" (${state.id}); invite: ${state.inviteUrl}")
    },
    StartCommand("join-playlist", "join-playlist <invite link or code>") { koin, args, out ->
        val raw = args.firstOrNull() ?: throw UsageException("An invite link or code is needed.")
        val code = InviteLinkParser.extractInviteCode(raw) ?: throw UsageException("Not an invite link or code: $raw")
        val state = runBlocking { koin.get<SharedPlaylistClient>().joinSharedPlaylist(code) }.getOrThrow()
        out.println("Joined \"${state.name}\" (${state.id}) as ${state.role}: ${state.members.size} members, ${state.items.size} tracks")
        state.items.forEach { out.println("  ${it.track.artists.joinToString()} - ${it.track.title}") }
    },
    StartCommand("inbox-follow", "inbox-follow <feed or page address>") { koin, args, out ->
        val address = args.firstOrNull() ?: throw UsageException("An address is needed.")
        val inbox = koin.get<InboxRepository>()
        val follow = runBlocking {
            val resolved = inbox.resolve(address, followAllHosts = false, refresh = false).getOrThrow()
            val option = resolved.options.firstOrNull { it.recommended } ?: resolved.options.firstOrNull()
                ?: error("No feed found at $address" + (resolved.problem?.let { " ($it)" } ?: ""))
            inbox.follow(InboxFollowRequest(address, option.protocol, option.url)).getOrThrow()
        }
        out.println("Following \"${follow.name}\" (${follow.id}) at ${follow.feedUrl}")
    },
    StartCommand("inbox-list", "inbox-list") { koin, _, out ->
        val inbox = koin.get<InboxRepository>()
        if (!runBlocking { inbox.refresh() }) error("The inbox could not be loaded" + (inbox.state.value.unavailable?.let { " ($it)" } ?: ""))
        val state = inbox.state.value
        state.follows.forEach { out.println("Follow ${it.id}: ${it.name} <${it.feedUrl}>" + (it.problem?.let { p -> " [$p]" } ?: "")) }
        val names = state.follows.associate { it.id to it.name }
        state.entries.forEach { entry ->
            val mark = if (entry.id in state.alreadyYours) "in library" else entry.state
            out.println("  [$mark] ${names[entry.followId] ?: entry.publisherName}: ${entry.title}" + (entry.pageUrl?.let { " <$it>" } ?: ""))
        }
        out.println("${state.follows.size} follows, ${state.entries.size} entries")
    },
    StartCommand("capture", "capture <link>") { koin, args, out ->
        val link = args.firstOrNull() ?: throw UsageException("A link is needed.")
        val capture = koin.get<ContentCapture>()
        val submissionId = UUID.randomUUID().toString()
        val read = runBlocking {
            capture.submitTextWithMode(link, submissionId, "FULL").getOrThrow()
            capture.readDevice(submissionId).getOrThrow()
        }
        out.println("Captured $link as $submissionId: ${read.status}" + (read.trackCount?.let { ", $it tracks" } ?: ""))
    },
    StartCommand("playon-devices", "playon-devices [seconds]") { koin, args, out ->
        val seconds = args.getOrNull(0)?.let { it.toLongOrNull() ?: throw UsageException("The seconds must be a number.") } ?: 10L
        val label = koin.get<SyncLabel>()
        val stream = koin.get<AuthEventSource>()
        // Announces this device as PlayOnDeviceManager does, then waits for the account's device list.
        koin.get<DeviceStateHolder>().deviceState.value =
            PlayOnDeviceDto(label.label, label.detail, PlatformDetector.detectPlatform() ?: "desktop")
        val devices = runBlocking {
            withTimeoutOrNull(seconds * 1000) {
                val list = async(start = CoroutineStart.UNDISPATCHED) { stream.events.filterIsInstance<AuthEvent.PlayOnDevicesChanged>().first() }
                stream.start()
                list.await()
            }
        }
        stream.stop()
        devices ?: error("No device list within $seconds s.")
        val others = devices.devices.filter { it.deviceId != label.label }
        others.forEach { out.println("${it.deviceId}\t${it.name ?: ""}\t${it.platform}") }
        out.println("${others.size} other devices")
    },
    StartCommand("extension-pair", "extension-pair [code]") { koin, args, out ->
        val client = koin.get<BrowserExtensionClient>()
        val code = args.getOrNull(0)
        if (code == null) {
            out.println("Open to pair the browser extension: ${runBlocking { client.fetchConnectUrl() }}")
            runBlocking { client.fetchExtensionDevices() }.forEach { out.println("paired: ${it.name ?: it.deviceId}") }
        } else {
            out.println(if (runBlocking { client.approveDeviceCode(code) }) "Extension paired" else "That code was not accepted")
        }
    },
    StartCommand("offers", "offers") { koin, _, out ->
        val repository = koin.get<SupporterOfferRepository>()
        runBlocking { repository.refresh(force = true) }
        val offer = when (val state = repository.state.value) {
            is OfferState.Ready -> state.offer
            is OfferState.CodesOnly -> state.offer.also { out.println("Only access codes on this channel.") }
            else -> error("No supporter offer could be loaded.")
        }
        offer.plans.forEach { plan ->
            out.println("${plan.interval}: ${plan.presetsPerMonthMinor.joinToString { "${it / 100.0}" }} ${plan.currency} a month (${plan.minPerMonthMinor / 100.0}–${plan.maxPerMonthMinor / 100.0})")
        }
        offer.currentPerks.forEach { out.println("  now: ${it.title}") }
        offer.upcomingPerks.forEach { out.println("  soon: ${it.title}") }
    },
)

private fun credentials(args: List<String>): Pair<String, String> {
    val email = args.getOrNull(0) ?: throw UsageException("An email is needed.")
    val password = args.getOrNull(1) ?: throw UsageException("A password is needed.")
    return email to password
}

private fun <T> success(result: AuthApi.ApiResult<T>, what: String): T = when (result) {
    is AuthApi.ApiResult.Success -> result.data
    is AuthApi.ApiResult.Error -> error("$what refused (${result.statusCode}): ${result.message}")
    is AuthApi.ApiResult.NetworkError -> error("$what failed: ${result.exception.message}")
}
