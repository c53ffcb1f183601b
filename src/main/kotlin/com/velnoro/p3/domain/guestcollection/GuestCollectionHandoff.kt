/*
 * Turns the auth state stream into an optional welcome for the current user, held in a state flow
 * that callers can observe. The collector started at construction passes each new signed-in id to
 * the lookup and clears the welcome on sign-out. The lookup checks the persisted seen flag before
 * calling the network client. Dismissal writes that flag for the user the shown welcome belongs
 * to, so it only acts after a lookup has produced a welcome.
 */
package com.velnoro.p3.domain.guestcollection

import com.russhwolf.settings.Settings
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.p3.platform.guest.GuestCollectionsClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Watches the signed-in user and, once per user id, looks up collections claimed from a guest
 * session. When any are found, surfaces a [GuestCollectionWelcome].
 *
 * "Seen" is persisted per user id in `Settings` when the welcome is dismissed, so after an explicit
 * dismiss the card is not shown again for that user.
 */
class GuestCollectionHandoff(
    private val authRepository: AuthStateService,
    private val api: GuestCollectionsClient,
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val logger: Logger2,
) {

    /**
     * Stays null until a lookup finds collections; written by the collector and by dismissal.
     */
    private val welcomeStateMutable = MutableStateFlow<GuestCollectionWelcome?>(null)
    val welcomeState: StateFlow<GuestCollectionWelcome?> = welcomeStateMutable.asStateFlow()

    init {
        scope.launch {
            // Mapping to the id and dropping repeats means a state change that keeps the same user
            // skips another lookup, while signing out and back in runs it again.
            authRepository.state
                .map { (it as? AuthState.SignedIn)?.userId }
                .distinctUntilChanged()
                .collect { uid ->
                    if (uid == null) {
                        welcomeStateMutable.value = null
                    } else {
                        loadWelcome(uid)
                    }
                }
        }
    }

    fun dismissWelcome() {
        // Uses the welcome's own user id, so with no welcome shown this does nothing.
        val uid = welcomeStateMutable.value?.userId ?: return
        settings.putBoolean(welcomeSeenKey(uid), true)
        welcomeStateMutable.value = null
    }

    private suspend fun loadWelcome(userId: String) {
        if (settings.getBoolean(welcomeSeenKey(userId), false)) return
        val collections = try {
            api.fetchCollections().collections
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed lookup degrades to no welcome.
            logger.errorWithThrowable(TAG, "guest collections lookup failed", e)
            return
        }
        if (collections.isEmpty()) return
        // Only the first Bandcamp entry's username is kept.
        val bandcamp = collections.firstOrNull { it.source == "bandcamp" }
        // Bandcamp is not in the supported set, so it never appears here; sources spotify,
        // bandcamp, spotify, discogs give [spotify, discogs].
        val otherSources = collections
            .map { it.source }
            .filter { it in supportedSources }
            .distinct()
        // Set whenever the list was non-empty, even with no Bandcamp entry and no supported
        // source.
        welcomeStateMutable.value = GuestCollectionWelcome(
            userId = userId,
            bandcampUsername = bandcamp?.username,
            otherSources = otherSources,
        )
    }

    /**
     * For user u1 this gives "guest_collection_welcome_seen.u1".
     */
    private fun welcomeSeenKey(userId: String) = "$WELCOME_SEEN_KEY_PREFIX.$userId"

    private companion object {
        private const val TAG = "GuestCollectionHandoff"
        private const val WELCOME_SEEN_KEY_PREFIX = "guest_collection_welcome_seen"

        private val supportedSources = setOf("soundcloud", "applemusic", "discogs", "spotify")
    }
}
