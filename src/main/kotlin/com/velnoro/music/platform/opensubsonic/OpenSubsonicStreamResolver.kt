package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.BandcampFullAccessManager
import com.velnoro.p3.platform.subsonic.SubsonicClient
import com.velnoro.p3.platform.subsonic.SubsonicException
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException

/**
 * Resolves a synced track to a stream URL and reports plays, either to the
 * music server through [SubsonicClient] or, for Bandcamp sources, to the
 * Bandcamp play reporter.
 *
 * The account is looked up on every call.
 */
class OpenSubsonicStreamResolver(
    private val accounts: OpenSubsonicAccountStore,
    private val client: SubsonicClient,
    private val playReporter: BandcampFullAccessManager,
    private val openSubsonicEnabled: StateFlow<Boolean>,
    private val bandcampEnabled: StateFlow<Boolean>,
    private val logger: Logger2,
) {
    suspend fun getStreamUrl(source: Source, songId: String): String? {
        val account = accountFor(source) ?: return null
        return try {
            client.streamUrl(
                serverUrl = account.serverUrl,
                auth = account.auth,
                songId = songId,
                preferOriginal = true,
            )
        } catch (e: CancellationException) {
            // This must come before the other catches, or coroutine cancellation would turn into a
            // null result.
            throw e
        } catch (e: SubsonicException) {
            // Only a SubsonicException puts its message in the log. Other failures log just the
            // class name.
            logger.warn("OpenSubsonicStreams") { "No stream for music server song $songId: ${e.message}" }
            null
        } catch (e: Exception) {
            // Any other failure is logged and yields no stream URL.
            logger.warn("OpenSubsonicStreams") {
                "No stream for music server song $songId: ${e::class.simpleName}"
            }
            null
        }
    }

    suspend fun reportPlay(source: Source, songId: String, submission: Boolean) {
        // Bandcamp plays never reach the music server. When Bandcamp is off, the play is dropped
        // silently.
        if (source is Source.Bandcamp) {
            if (bandcampEnabled.value) playReporter.reportPlay(songId, submission)
            return
        }
        val account = accountFor(source) ?: return
        try {
            client.reportPlay(account.serverUrl, account.auth, songId, submission)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed report is only logged.
            logger.warn("OpenSubsonicStreams") {
                "Music server did not take the play of $songId: ${e::class.simpleName}"
            }
        }
    }

    private fun accountFor(source: Source): OpenSubsonicAccount? {
        // When the feature is off, streams resolve to null and non-Bandcamp plays are not
        // reported.
        if (!openSubsonicEnabled.value) return null
        // Any source that is not OpenSubsonic has no account and yields null.
        return accounts.findAccount(source as? Source.OpenSubsonic ?: return null)
    }
}
