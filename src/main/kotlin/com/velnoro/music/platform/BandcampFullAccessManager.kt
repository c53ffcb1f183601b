/*
 * Connects the app to Bandcamp's Subsonic endpoint and, once signed in, serves album, playlist,
 * stream and play-report calls. Credentials live in PreferencesRepository. connectFullAccess
 * writes them only after a successful auth check and an account comparison that finds no different
 * account, and disconnect writes null. Every other call reads them per request and returns null or
 * does nothing when they are absent. Each method that reaches the network checks enabled before
 * doing so. Library calls go through retryingExecutor.throttle, while stream resolution and play
 * reports call the client directly.
 */
package com.velnoro.music.platform

import arrow.core.Either
import arrow.core.Either.Left
import arrow.core.Either.Right
import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.keychain.KeychainLocalState
import com.velnoro.p3.platform.subsonic.SubsonicAlbum
import com.velnoro.p3.platform.subsonic.SubsonicAlbumSummary
import com.velnoro.p3.platform.subsonic.SubsonicClient
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import com.velnoro.p3.platform.subsonic.SubsonicException
import com.velnoro.p3.platform.subsonic.SubsonicPlaylist
import com.velnoro.p3.platform.subsonic.SubsonicPlaylistSummary
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Coordinates the optional Bandcamp full-access connection through Bandcamp's Subsonic API:
 * sign-in, the account check against the public collection, and album, playlist and stream lookups.
 */
class BandcampFullAccessManager(
    private val subsonicClient: SubsonicClient,
    private val collectionSource: BandcampSource,
    private val preferencesRepository: PreferencesRepository,
    private val retryingExecutor: RateLimiter,
    private val random: Random,
    private val enabled: Boolean,
    private val logger: Logger2,
) {

    /**
     * Recomputed from each credentials emission of accountStateChanges; with enabled false, every
     * emission maps to Unsupported regardless of stored credentials.
     */
    val accountState: Flow<ConnectionState> = preferencesRepository
        .accountStateChanges()
        .map { toAccountState(it) }

    /**
     * Reads the stored credentials synchronously on each access and uses the same mapping as
     * accountState, so both report the same state for the same stored value.
     */
    val currentAccountState: ConnectionState
        get() = toAccountState(preferencesRepository.subsonicCredentials())

    /**
     * Prove valid credentials via the Subsonic ping, then compare against the stored public
     * collection, if any, to confirm this is the same account — persisting nothing on failure.
     */
    suspend fun connectFullAccess(
        username: String,
        password: String,
    ): Either<BandcampFullAccessConnectError, Unit> {
        if (!enabled) return Left(BandcampFullAccessConnectError.Unavailable)
        // A fresh salt is drawn from the injected Random on each sign-in attempt; a seeded Random
        // gives a repeatable salt.
        val credentials = SubsonicCredentials.create(username, password, SubsonicCredentials.randomSalt(random))
        try {
            // The ping runs before anything is read or written, so if it throws, control jumps to
            // the catch blocks below and no credentials are saved.
            subsonicClient.checkAuth(SUBSONIC_URL, credentials)
            // With no stored public collection there is nothing to compare, so the account check
            // is skipped entirely.
            val collectionId = preferencesRepository.bandcampCollectionId()
            if (collectionId != null) {
                // compareCollection does not catch failures of its Subsonic album fetch; those
                // surface here and map to Rejected or Unavailable just like a failed ping.
                val accountCheck = compareCollection(collectionId, credentials)
                if (accountCheck is AccountCheck.DifferentAccounts) {
                    return Left(BandcampFullAccessConnectError.DifferentAccount)
                }
                // Any other result connects anyway.
            }
            // Saving happens only after both checks, so a rejected or different account leaves any
            // previously stored credentials untouched.
            preferencesRepository.saveSubsonicCredentials(credentials)
            // This is the same step disconnect performs, so the Bandcamp keychain state is reset
            // whenever the stored credentials change.
            KeychainLocalState(preferencesRepository).clear(KeychainPlatform.Bandcamp)
            return Right(Unit)
        } catch (error: CancellationException) {
            throw error
        } catch (error: SubsonicException) {
            // Example: an HTTP 401 becomes Rejected, while an HTTP 503 or an
            // UnexpectedResponseException becomes Unavailable.
            logger.warn(TAG) { describeConnectFailure(error) }
            return Left(
                if (error.isRejected()) BandcampFullAccessConnectError.Rejected
                else BandcampFullAccessConnectError.Unavailable
            )
        } catch (error: Exception) {
            logger.warn(TAG) { describeConnectException(error) }
            return Left(BandcampFullAccessConnectError.Unavailable)
        }
    }

    fun disconnect() {
        preferencesRepository.saveSubsonicCredentials(null)
        KeychainLocalState(preferencesRepository).clear(KeychainPlatform.Bandcamp)
    }

    /**
     * Classifies a failure as bad credentials. HTTP 401 and 403 always count, a 500 counts only
     * when isAuthError is set, and an UnexpectedResponseException never counts.
     */
    private fun SubsonicException.isRejected(): Boolean = when (this) {
        is SubsonicException.HttpStatusException -> code == 401 || code == 403 || (code == 500 && isAuthError)
        is SubsonicException.ErrorResponseException -> isAuthError
        is SubsonicException.UnexpectedResponseException -> false
    }

    /**
     * Returns Unverifiable without any network call when signed out; errors from the Subsonic
     * album fetch inside compareCollection propagate to the caller.
     */
    suspend fun checkCollection(collectionId: Long): AccountCheck {
        val credentials = preferencesRepository.subsonicCredentials() ?: return AccountCheck.Unverifiable
        return compareCollection(collectionId, credentials)
    }

    private suspend fun compareCollection(
        collectionId: Long,
        credentials: SubsonicCredentials,
    ): AccountCheck {
        // Both the disabled case and an unreadable public collection yield Unverifiable rather
        // than a failure, and connectFullAccess treats that as permission to connect.
        if (!enabled) return AccountCheck.Unverifiable
        val collectionTralbums = try {
            // A null tralbums list is treated as an empty collection rather than as an error.
            collectionSource.fetchCollection(collectionId).tralbums.orEmpty()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.warn(TAG) { describeCollectionException(error) }
            return AccountCheck.Unverifiable
        }
        // Not wrapped in try: exceptions from this fetch leave compareCollection, unlike those
        // from the collection fetch above.
        val subsonicAlbums = retryingExecutor.throttle {
            subsonicClient.getAlbumSummaries(SUBSONIC_URL, credentials)
        }
        // The matching rules live in CollectionMatcher; within this class, only a
        // DifferentAccounts outcome blocks sign-in.
        val accountCheck = CollectionMatcher.compareWithCollection(collectionTralbums, subsonicAlbums)
        logger.info(TAG) { describeAccountCheck(accountCheck) }
        return accountCheck
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun getAlbumSummaries(): List<SubsonicAlbumSummary>? {
        // Returns null rather than an empty list when disabled or signed out, which keeps "no
        // access" distinct from an empty library; client errors are not caught and reach the
        // caller.
        if (!enabled) return null
        val credentials = preferencesRepository.subsonicCredentials() ?: return null
        return retryingExecutor.throttle {
            subsonicClient.getAlbumSummaries(SUBSONIC_URL, credentials)
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun getPlaylistSummaries(): List<SubsonicPlaylistSummary>? {
        // Same contract as getAlbumSummaries: null without access, and fetch errors propagate
        // rather than being mapped to null.
        if (!enabled) return null
        val credentials = preferencesRepository.subsonicCredentials() ?: return null
        return retryingExecutor.throttle {
            subsonicClient.fetchPlaylists(SUBSONIC_URL, credentials)
        }
    }

    /**
     * Full contents of one playlist. Null when full access is off, signed out, or the playlist
     * can't be fetched.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getPlaylist(playlistId: String): SubsonicPlaylist? {
        if (!enabled) return null
        val credentials = preferencesRepository.subsonicCredentials() ?: return null
        // Unlike the summary calls, failures here are logged with the playlist id and turned into
        // null instead of being thrown.
        return try {
            retryingExecutor.throttle {
                subsonicClient.fetchPlaylist(SUBSONIC_URL, credentials, playlistId)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: SubsonicException) {
            logger.warn(TAG) { describePlaylistFailure(playlistId, error) }
            null
        } catch (error: Exception) {
            logger.warn(TAG) { describePlaylistException(playlistId, error) }
            null
        }
    }

    /**
     * Full contents of one album. Null when full access is off, signed out, or the album can't be
     * fetched.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getAlbum(albumId: String): SubsonicAlbum? {
        if (!enabled) return null
        val credentials = preferencesRepository.subsonicCredentials() ?: return null
        // Same shape as getPlaylist: cancellation is rethrown, and any other failure is logged
        // with the album id and mapped to null.
        return try {
            retryingExecutor.throttle {
                subsonicClient.fetchAlbum(SUBSONIC_URL, credentials, albumId)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: SubsonicException) {
            logger.warn(TAG) { describeAlbumFailure(albumId, error) }
            null
        } catch (error: Exception) {
            logger.warn(TAG) { describeAlbumException(albumId, error) }
            null
        }
    }

    /**
     * The full-length stream for a Bandcamp track, or null if there isn't one right now or the
     * track id is not numeric.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun resolveTrackStream(trackId: String): String? {
        if (!enabled) return null
        val credentials = preferencesRepository.subsonicCredentials() ?: return null
        // Only ids that are all digits after trimming pass. For example, " 123 " becomes "123",
        // while "", "abc" or "12a" return null before any network call.
        val numericId = trackId.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) } ?: return null
        return try {
            // Called directly rather than through retryingExecutor; the "123" example is sent as
            // item id "t:123".
            subsonicClient.streamUrl(
                SUBSONIC_URL,
                credentials,
                "$BANDCAMP_ITEM_TYPE_PREFIX$numericId",
                preferOriginal = false,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: SubsonicException) {
            logger.warn(TAG) { describeStreamFailure(numericId, error) }
            null
        } catch (error: Exception) {
            logger.warn(TAG) { describeStreamException(numericId, error) }
            null
        }
    }

    /**
     * Best-effort: a failed report is logged and otherwise ignored; cancellation still propagates.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun reportPlay(trackId: String, submission: Boolean) {
        if (!enabled) return
        val credentials = preferencesRepository.subsonicCredentials() ?: return
        // Same id rule as resolveTrackStream, so a non-numeric id silently skips the report.
        val numericId = trackId.trim().takeIf { it.isNotEmpty() && it.all(Char::isDigit) } ?: return
        try {
            // Sent without throttling, and any failure other than cancellation is only logged.
            subsonicClient.reportPlay(
                SUBSONIC_URL,
                credentials,
                "$BANDCAMP_ITEM_TYPE_PREFIX$numericId",
                submission,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.warn(TAG) { describePlayException(numericId, error) }
        }
    }

    /**
     * The enabled check comes first, so a disabled instance reports Unsupported even while
     * credentials remain stored.
     */
    private fun toAccountState(credentials: SubsonicCredentials?): ConnectionState = when {
        !enabled -> ConnectionState.Unsupported
        credentials == null -> ConnectionState.NotConnected
        else -> ConnectionState.Connected(credentials.username)
    }

    /**
     * Helpers taking a SubsonicException log its message, while the helpers taking a generic
     * Exception log only the exception's simple class name.
     */
    private fun describeConnectFailure(error: SubsonicException): String = buildString {
        append("Bandcamp full access sign-in failed: ")
        append(error.message)
    }

    private fun describeConnectException(error: Exception): String = buildString {
        append("Bandcamp full access sign-in failed: ")
        append(error::class.simpleName)
    }

    private fun describeCollectionException(error: Exception): String = buildString {
        append("Could not read the public Bandcamp collection to compare accounts: ")
        append(error::class.simpleName)
    }

    private fun describeAccountCheck(accountCheck: AccountCheck): String = buildString {
        append("Bandcamp account check: ")
        append(accountCheck)
    }

    private fun describePlaylistFailure(playlistId: String, error: SubsonicException): String = buildString {
        append("Subsonic playlist ")
        append(playlistId)
        append(" unavailable: ")
        append(error.message)
    }

    private fun describePlaylistException(playlistId: String, error: Exception): String = buildString {
        append("Subsonic playlist ")
        append(playlistId)
        append(" unavailable: ")
        append(error::class.simpleName)
    }

    private fun describeAlbumFailure(albumId: String, error: SubsonicException): String = buildString {
        append("Subsonic album ")
        append(albumId)
        append(" unavailable: ")
        append(error.message)
    }

    private fun describeAlbumException(albumId: String, error: Exception): String = buildString {
        append("Subsonic album ")
        append(albumId)
        append(" unavailable: ")
        append(error::class.simpleName)
    }

    private fun describeStreamFailure(numericId: String, error: SubsonicException): String = buildString {
        append("No full stream for Bandcamp track ")
        append(numericId)
        append(": ")
        append(error.message)
    }

    private fun describeStreamException(numericId: String, error: Exception): String = buildString {
        append("No full stream for Bandcamp track ")
        append(numericId)
        append(": ")
        append(error::class.simpleName)
    }

    private fun describePlayException(numericId: String, error: Exception): String = buildString {
        append("Bandcamp did not take the play of ")
        append(numericId)
        append(": ")
        append(error::class.simpleName)
    }

    companion object {
        /**
         * Every Subsonic call in this class targets this single fixed endpoint.
         */
        private const val SUBSONIC_URL = "https://bandcamp.com/api/subsonic"

        // Prefix that marks a track id in Bandcamp's Subsonic API.
        private const val BANDCAMP_ITEM_TYPE_PREFIX = "t:"
        /**
         * Log tag shared by every warn and info call in this class.
         */
        private const val TAG = "BandcampFullAccess"
    }
}
