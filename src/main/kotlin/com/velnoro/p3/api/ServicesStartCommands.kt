/*
 * Command-line start commands. Each one receives the Koin container, its arguments and an output
 * stream, takes the services it needs from Koin and bridges their suspend calls with runBlocking.
 * Missing or malformed arguments throw UsageException. Refused or failed operations end through
 * error(), which throws IllegalStateException with the message. The shared-playlist commands first
 * pass through sharingReady. The account commands share the credentials and success helpers at the
 * end.
 */
package com.velnoro.p3.api

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.library.domain.inbox.InboxRepository
import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.api.sharedplaylist.InviteLinkParser
import com.velnoro.p3.api.sync.CollectionPushRequest
import com.velnoro.p3.api.sync.EntityMutation
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.platform.auth.AuthApi
import com.velnoro.platform.auth.AuthApi2
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.billing.OfferState
import com.velnoro.platform.billing.SupporterOfferRepository
import com.velnoro.p3.platform.browserextension.BrowserExtensionClient
import com.velnoro.app.domain.capture.CaptureInput
import com.velnoro.app.platform.features.FeatureFlagController
import com.velnoro.app.domain.capture.CaptureQueue
import com.velnoro.app.domain.capture.CaptureRepository
import com.velnoro.app.domain.capture.CaptureSubmitter
import com.velnoro.app.domain.capture.PendingCaptureShare
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sharedplaylist.SharedPlaylistCoordinator
import com.velnoro.domain.sharedplaylist.SharedPlaylistLocalState
import com.velnoro.domain.sharedplaylist.SharedPlaylistStore
import com.velnoro.domain.sharedplaylist.SharedPlaylistSyncer
import com.velnoro.domain.sync.collection.CollectionSyncOrchestrator
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.platform.playon.PlayOnDeviceManager
import com.velnoro.platform.auth.CredentialState
import com.velnoro.platform.auth.LoginController
import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.domain.guestcollection.BillingCodeHolder
import com.velnoro.platform.billing.BillingApiClient
import com.velnoro.platform.billing.ContributionResult
import com.velnoro.platform.billing.MembershipState
import com.velnoro.platform.billing.SubscriptionCoordinator
import java.util.UUID
import kotlinx.coroutines.flow.filterNotNull
import org.koin.core.Koin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The start commands of the services: account, collection sync, shared playlists, inbox, capture, play-on, offers. */
val servicesStartCommands: List<StartCommand> = listOf(
    StartCommand("register", "register <email> <password>") { koin, args, out ->
        val (email, password) = credentials(args)
        val result = runBlocking { koin.get<AuthApi>().register(email, password, null, false) }
        // success turns an Error or a NetworkError into an exception, so the lines below only ever
        // see a registered account.
        val registered = success(result, "register")
        out.println("Registered ${registered.email} (${registered.userId}): ${registered.message}")
        val access = registered.accessToken
        val refresh = registered.refreshToken
        // The sign-in is stored only when the server returned both tokens. Without them the
        // account is registered, the program stays signed out, and the command still succeeds.
        if (access != null && refresh != null) {
            koin.get<AuthStateService>().onSignedIn(registered.userId, registered.email, access, refresh, registered.tier)
            out.println("Signed in, tier ${registered.tier}")
        }
    },
    StartCommand("login", "login <email> <password>") { koin, args, out ->
        val (email, password) = credentials(args)
        val login = success(runBlocking { koin.get<AuthApi>().login(email, password, false) }, "login")
        // Unlike register, a login that lacks a user id or a refresh token fails the command
        // instead of staying signed out.
        val userId = login.userId ?: error("The server named no user id.")
        val refresh = login.refreshToken ?: error("The server gave no refresh token.")
        koin.get<AuthStateService>().onSignedIn(userId, email, login.accessToken, refresh, login.tier)
        out.println("Signed in as $email ($userId), tier ${login.tier}")
    },
    StartCommand("whoami", "whoami") { koin, _, out ->
        val me = runBlocking { koin.get<AuthApi2>().getMe() }.getOrThrow()
        // The email falls back to "(no email)", and the ", @name" part is added only when a
        // username is set.
        out.println("${me.email ?: "(no email)"} (${me.userId}), tier ${me.tier}" + (me.username?.let { ", @$it" } ?: ""))
    },
    StartCommand("username", "username <name>") { koin, args, out ->
        val name = args.joinToString(" ").ifEmpty { throw UsageException("A username is needed.") }
        // All arguments are joined with spaces into one name. Every CredentialState other than Set
        // ends the command with an error.
        when (val result = runBlocking { koin.get<LoginController>().submitEmail(name) }) {
            is CredentialState.Set -> out.println("Username set: @${result.username}")
            CredentialState.Invalid -> error("Not a valid username: $name (3 to 24 letters, digits, _ or .)")
            CredentialState.Taken -> error("The username $name is taken.")
            CredentialState.AlreadyChanged -> error("The username was already changed once.")
            CredentialState.Failed -> error("The username could not be set (signed in?).")
        }
    },
    StartCommand("collection-push", "collection-push <entityType> <entityKey> <payloadJson> [deleted]") { koin, args, out ->
        if (args.size < 3) throw UsageException("An entity type, key and payload are needed.")
        val label = koin.get<SyncLabel>()
        // Only the exact fourth word "deleted" marks a deletion; any other fourth word pushes a
        // plain update. The change is stamped with the current wall-clock time in milliseconds.
        val mutation = EntityMutation(args[0], args[1], args[2], deleted = args.getOrNull(3) == "deleted", updatedAtMs = System.currentTimeMillis())
        val response = runBlocking {
            koin.get<CollectionSyncClient>().pushChanges(CollectionPushRequest(label.label, label.detail, listOf(mutation)))
        }.getOrThrow()
        // The accepted count is reported against the single mutation that was sent.
        out.println("Accepted ${response.accepted.size} of 1; server revision ${response.highestServerSeq}")
    },
    StartCommand("collection-pull", "collection-pull [sinceRevision]") { koin, args, out ->
        var since = args.getOrNull(0)?.let { it.toLongOrNull() ?: throw UsageException("The revision must be a number.") } ?: 0L
        val client = koin.get<CollectionSyncClient>()
        var count = 0
        runBlocking {
            do {
                // Each page asks for up to 500 records starting at the previous page's nextSince,
                // until hasMore is false. If the server fills every page, 1200 records take three
                // rounds.
                val page = client.pull(since, 500).getOrThrow()
                page.entities.forEach { out.println("${it.serverSeq}\t${it.entityType}\t${it.entityKey}\t${if (it.deleted) "(deleted)" else it.payloadJson}") }
                count += page.entities.size
                since = page.nextSince
            } while (page.hasMore)
        }
        // With no argument the pull starts at revision 0, so every record is listed. The printed
        // revision is the last page's nextSince.
        out.println("$count records; server revision $since")
    },
    StartCommand("share-playlist", "share-playlist <name or id> [collaborative]") { koin, args, out ->
        val name = args.filter { it != "collaborative" }.joinToString(" ").ifEmpty { throw UsageException("A playlist name is needed.") }
        // sharingReady fails before any lookup when sharing is off or when no account becomes
        // active within ten seconds.
        val sharing = sharingReady(koin)
        runBlocking {
            // The argument matches either a tag id or a tag name, and the first match wins. A
            // repository failure ends the command with that failure's error.
            val tag = koin.get<TrackRepository>().getAllTags().fold({ error(it) }, { tags -> tags.firstOrNull { it.id == name || it.name == name } })
                ?: error("No list named $name in the library")
            // The list is collaborative when any argument equals "collaborative". Those words were
            // removed from the name above.
            val state = sharing.shareTag(tag, "collaborative" in args).getOrThrow()
            // Brings the list's tracks to the server now; the coordinator's own worker would only do it while the program runs.
            koin.get<SharedPlaylistSyncer>().syncPlaylist(state.playlistId, true)
            out.println("Shared \"${state.name}\" (${state.playlistId})" + (if (state.collaborative) ", collaborative" else "") + "; invite: ${state.inviteUrl}")
        }
    },
    StartCommand("join-playlist", "join-playlist <invite link or code>") { koin, args, out ->
        val raw = args.firstOrNull() ?: throw UsageException("An invite link or code is needed.")
        // Both a full invite link and a bare code are accepted. Anything the parser cannot read is
        // a usage error.
        val code = InviteLinkParser.extractInviteCode(raw) ?: throw UsageException("Not an invite link or code: $raw")
        val sharing = sharingReady(koin)
        runBlocking {
            val listId = sharing.joinPlaylist(code).getOrThrow()
            // The joined list is synced before it is printed, so the printout reflects the server.
            koin.get<SharedPlaylistSyncer>().syncPlaylist(listId, true)
            // A missing local state after the join ends the command with an error.
            printSharedList(koin, koin.get<SharedPlaylistStore>().getPlaylist(listId) ?: error("The joined list $listId has no local state"), out)
        }
    },
    StartCommand("shared-playlists", "shared-playlists") { koin, _, out ->
        val account = sharingReady(koin).activeAccountId.value
        runBlocking {
            val store = koin.get<SharedPlaylistStore>()
            // Only lists that belong to the account sharingReady saw active are shown.
            val lists = store.loadAll().values.filter { it.accountUserId == account }
            // Each list is brought in step with the server first: local edits go up, the others' edits come down.
            lists.forEach { koin.get<SharedPlaylistSyncer>().syncPlaylist(it.playlistId, false) }
            // Each list is read again from the store after its sync. When the store has no entry,
            // the state loaded before the sync is printed.
            lists.forEach { printSharedList(koin, store.getPlaylist(it.playlistId) ?: it, out) }
            out.println("${lists.size} shared lists")
        }
    },
    StartCommand("inbox-follow", "inbox-follow <feed or page address>") { koin, args, out ->
        val address = args.firstOrNull() ?: throw UsageException("An address is needed.")
        val inbox = koin.get<InboxRepository>()
        val follow = runBlocking {
            val resolved = inbox.resolve(address, followAllHosts = false, refresh = false).getOrThrow()
            // An option marked recommended is preferred, otherwise the first one is used. With no
            // options the error adds the resolver's problem text when there is one.
            val option = resolved.options.firstOrNull { it.recommended } ?: resolved.options.firstOrNull()
                ?: error("No feed found at $address" + (resolved.problem?.let { " ($it)" } ?: ""))
            inbox.follow(InboxFollowRequest(address, option.protocol, option.url)).getOrThrow()
        }
        out.println("Following \"${follow.name}\" (${follow.id}) at ${follow.feedUrl}")
    },
    StartCommand("inbox-list", "inbox-list") { koin, _, out ->
        val inbox = koin.get<InboxRepository>()
        // refresh returns false on failure, and the error then carries the state's unavailable
        // reason when one is set.
        if (!runBlocking { inbox.refresh() }) error("The inbox could not be loaded" + (inbox.state.value.unavailable?.let { " ($it)" } ?: ""))
        val state = inbox.state.value
        state.follows.forEach { out.println("Follow ${it.id}: ${it.name} <${it.feedUrl}>" + (it.problem?.let { p -> " [$p]" } ?: "")) }
        val names = state.follows.associate { it.id to it.name }
        state.entries.forEach { entry ->
            val mark = if (entry.id in state.alreadyYours) "in library" else entry.state
            // An entry is labelled with its follow's name, falling back to its publisher name when
            // the follow is not listed.
            out.println("  [$mark] ${names[entry.followId] ?: entry.publisherName}: ${entry.title}" + (entry.pageUrl?.let { " <$it>" } ?: ""))
        }
        out.println("${state.follows.size} follows, ${state.entries.size} entries")
    },
    StartCommand("capture", "capture <link or text>") { koin, args, out ->
        val text = args.joinToString(" ").ifEmpty { throw UsageException("A link is needed.") }
        // The same random id is the queue's submission id and the post id that both DAOs are
        // queried with below.
        val submissionId = UUID.randomUUID().toString()
        // The flag is checked before anything is queued, so nothing is enqueued while capture is
        // off.
        if (!koin.get<FeatureFlagController>().captureQueueEnabled().value) error("Capture is off (flag content-capture on)")
        runBlocking {
            koin.get<CaptureQueue>().enqueue(PendingCaptureShare(submissionId, CaptureInput.Text(text)))
            // A flush that sends nothing leaves the share on the queue and ends the command.
            if (koin.get<CaptureSubmitter>().flushPendingCaptures(force = true) == 0) error("Not sent (signed out, or capture is for supporters); kept on the capture queue")
            // The device reads the post for the server, then pulls what the server found in it.
            koin.get<CaptureRepository>().parseCapture(submissionId).getOrThrow()
            koin.get<CollectionSyncOrchestrator>().settle()
        }
        // When the parse row has not arrived yet, parse is null and the capture is reported as
        // pending.
        val parse = runBlocking { koin.get<CapturePostParseDao>().getByPostId(submissionId) }
        val found = runBlocking { koin.get<CaptureExtractionDao>().getByPostId(submissionId) }
        found.forEach { out.println("  ${it.kind}: ${it.artistsJson?.let { a -> "$a - " } ?: ""}${it.title ?: ""}" + (it.provenanceJson?.let { p -> " $p" } ?: "")) }
        // Found items are printed before a failed parse ends the command, so partial results stay
        // visible.
        if (parse?.parseStatus == "failed") error("Nothing found in $text" + (parse.parseErrorCode?.let { " ($it)" } ?: ""))
        out.println("Captured $text as $submissionId: ${parse?.parseStatus ?: "pending"}, ${found.size} found")
    },
    StartCommand("playon-devices", "playon-devices [seconds]") { koin, args, out ->
        val seconds = args.getOrNull(0)?.let { it.toLongOrNull() ?: throw UsageException("The seconds must be a number.") } ?: 10L
        val playOn = koin.get<PlayOnDeviceManager>()
        if (!playOn.connected.value) error("Play On is off: flag play-on on, flag play-on-allowed on")
        // Keeps the account stream for the given seconds and gathers every other device listed meanwhile.
        val seen = LinkedHashMap<String, PlayOnDeviceDto>()
        // withTimeoutOrNull cancels the collection after seconds × 1000 ms, so the 10-second
        // default gives 10000 ms. Devices are keyed by id, so a device listed repeatedly appears
        // once with its latest details.
        runBlocking { withTimeoutOrNull(seconds * 1000) { playOn.devices.collect { list -> list.forEach { seen[it.deviceId] = it } } } }
        seen.values.forEach { out.println("${it.deviceId}\t${it.name ?: ""}\t${it.platform}") }
        out.println("${seen.size} other devices")
    },
    StartCommand("extension-pair", "extension-pair [code]") { koin, args, out ->
        val client = koin.get<BrowserExtensionClient>()
        val code = args.getOrNull(0)
        // Without a code the command prints the connect address and the devices already paired.
        // With a code it only approves that code.
        if (code == null) {
            out.println("Open to pair the browser extension: ${runBlocking { client.fetchConnectUrl() }}")
            runBlocking { client.fetchExtensionDevices() }.forEach { out.println("paired: ${it.name ?: it.deviceId}") }
        } else {
            out.println(if (runBlocking { client.approveDeviceCode(code) }) "Extension paired" else "That code was not accepted")
        }
    },
    StartCommand("offers", "offers") { koin, _, out ->
        val repository = koin.get<SupporterOfferRepository>()
        // The refresh is forced here so that the printed offer is current.
        runBlocking { repository.refresh(force = true) }
        // A codes-only state still prints its plans after a note. Any state other than Ready or
        // CodesOnly fails.
        val offer = when (val state = repository.state.value) {
            is OfferState.Ready -> state.offer
            is OfferState.CodesOnly -> state.offer.also { out.println("Only access codes on this channel.") }
            else -> error("No supporter offer could be loaded.")
        }
        // Amounts are stored in minor units and divided by 100 for display, so 500 prints as 5.0.
        offer.plans.forEach { plan ->
            out.println("${plan.interval}: ${plan.presetsPerMonthMinor.joinToString { "${it / 100.0}" }} ${plan.currency} a month (${plan.minPerMonthMinor / 100.0}–${plan.maxPerMonthMinor / 100.0})")
        }
        offer.currentPerks.forEach { out.println("  now: ${it.title}") }
        offer.upcomingPerks.forEach { out.println("  soon: ${it.title}") }
    },
    StartCommand("checkout", "checkout <month|year> <amount a month>") { koin, args, out ->
        val interval = when (args.getOrNull(0)) {
            "month" -> ContributionInterval.MONTH
            "year" -> ContributionInterval.YEAR
            else -> throw UsageException("Say month or year.")
        }
        // The amount is parsed as a decimal, so "5" and "5.00" both work.
        val amount = args.getOrNull(1)?.toBigDecimalOrNull() ?: throw UsageException("An amount is needed, e.g. 5.00.")
        val offers = koin.get<SupporterOfferRepository>()
        runBlocking { offers.refresh() }
        // This refresh is not forced, and only a Ready offer can be checked out, so a codes-only
        // state fails here.
        val plan = (offers.state.value as? OfferState.Ready)?.offer?.planFor(interval) ?: error("No ${args[0]} contribution is on offer.")
        // The amount becomes minor units by moving the decimal point two places: 5.00 becomes 500.
        // toLong drops any further digits, so 5.005 also gives 500.
        val request = plan.createRequest(amount.movePointRight(2).toLong())
        when (val result = runBlocking { koin.get<SubscriptionCoordinator>().startContribution(request, requestLumasign = false) }) {
            is ContributionResult.Opened -> out.println("Checkout opened: ${result.url}")
            ContributionResult.AmountRejected -> error("That amount is outside the offer's range.")
            is ContributionResult.Failed -> error(result.message)
        }
    },
    StartCommand("restore", "restore") { koin, _, out ->
        val membership = koin.get<SubscriptionCoordinator>()
        runBlocking { membership.restorePurchases() }
        out.println(describeMembership(membership.state.value))
    },
    StartCommand("redeem", "redeem <code or redeem link>") { koin, args, out ->
        val raw = args.firstOrNull() ?: throw UsageException("A code or link is needed.")
        // A link is held as the deep-link router holds it; the held code is redeemed and then let go.
        val holder = koin.get<BillingCodeHolder>()
        // An argument containing "://" must be accepted by the holder, and the held state is then
        // the code. Any other argument is used as the code directly.
        val code = if ("://" in raw) (if (holder.submitCode(raw)) holder.state.value!! else throw UsageException("Not a redeem link: $raw")) else raw
        try {
            val redeemed = runBlocking { koin.get<BillingApiClient>().redeemCode(code) }
            if (!redeemed.activated) error("The code $code was not activated")
            out.println("Redeemed $code: membership active")
        } finally {
            // The code is let go whether or not redeeming succeeded, and only while the holder
            // still holds this same code.
            holder.clearIfCurrent(code)
        }
    },
)

/** The coordinator once shared playlists are on and an account is active for them; fails otherwise. */
private fun sharingReady(koin: Koin): SharedPlaylistCoordinator {
    val sharing = koin.get<SharedPlaylistCoordinator>()
    if (!sharing.sharingEnabled.value) error("Shared playlists are off (flag shared-playlists on)")
    // Waits up to ten seconds for a non-null active account. A timeout yields null, which ends the
    // command with "Not signed in".
    runBlocking { withTimeoutOrNull(10_000) { sharing.activeAccountId.filterNotNull().first() } } ?: error("Not signed in")
    return sharing
}

/**
 * Prints a header with the role, member and track counts, then one line per track. A list whose
 * tag cannot be found shows zero tracks and no list id.
 */
private suspend fun printSharedList(koin: Koin, state: SharedPlaylistLocalState, out: java.io.PrintStream) {
    val tag = koin.get<SharedPlaylistSyncer>().findTagForState(state)
    // first() takes the tag's current track list instead of waiting for later updates.
    val tracks = tag?.let { koin.get<TrackRepository>().getAllTracksByTag(it).first() }.orEmpty()
    out.println("\"${state.name}\" (${state.playlistId}) as ${state.role}: ${state.members.size} members, ${tracks.size} tracks" + (tag?.let { ", list ${it.id}" } ?: ""))
    tracks.forEach { out.println("  ${it.trackId}\t${it.trackInfo.artists.joinToString { a -> a.name }} - ${it.trackInfo.title}") }
}

/**
 * Any state other than Active or Offer is printed through its toString.
 */
private fun describeMembership(state: MembershipState): String = when (state) {
    is MembershipState.Active -> "Supporter: ${state.subscription.status}"
    is MembershipState.Offer -> "Nothing paid to restore; not a supporter" + (state.endedMembership?.let { " (ended: ${it.status})" } ?: "")
    else -> "Membership: $state"
}

/**
 * Arguments after the first two are ignored. A missing email or password is a usage error.
 */
private fun credentials(args: List<String>): Pair<String, String> {
    val email = args.getOrNull(0) ?: throw UsageException("An email is needed.")
    val password = args.getOrNull(1) ?: throw UsageException("A password is needed.")
    return email to password
}

/**
 * Error results carry their status code in the message. Network errors carry the exception's
 * message.
 */
private fun <T> success(result: AuthApi.ApiResult<T>, what: String): T = when (result) {
    is AuthApi.ApiResult.Success -> result.data
    is AuthApi.ApiResult.Error -> error("$what refused (${result.statusCode}): ${result.message}")
    is AuthApi.ApiResult.NetworkError -> error("$what failed: ${result.exception.message}")
}
