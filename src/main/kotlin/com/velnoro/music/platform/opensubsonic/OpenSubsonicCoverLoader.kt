/*
 * Turns a cover URL into image bytes, or null when the feature is off or no cover can be found.
 * The URL is decoded by CoverUrlCodec, matched against stored OpenSubsonic sources by server URL
 * and username, and the matching source's account is used to fetch the cover through the client.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.subsonic.SubsonicClient
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException

/**
 * Resolves OpenSubsonic cover URLs to image bytes through [SubsonicClient].
 * The account is looked up afresh on every call.
 */
internal class OpenSubsonicCoverLoader(
    private val accounts: OpenSubsonicAccountStore,
    private val sources: SourceRepository,
    private val client: SubsonicClient,
    private val enabled: StateFlow<Boolean>,
    private val logger: Logger2,
) {
    suspend fun loadCover(url: String): ByteArray? {
        if (!enabled.value) return null
        val parsed = CoverUrlCodec.parseCoverUrl(url) ?: return null
        val source = sources.getByType(SourceType.OpenSubsonic)
            .mapNotNull { it.source as? Source.OpenSubsonic }
            .firstOrNull {
                it.serverUrl.trimEnd('/') == parsed.serverUrl &&
                    it.username.equals(parsed.username, ignoreCase = true)
            }
            ?: return null
        val account = accounts.findAccount(source) ?: return null
        return try {
            client.fetchCover(account.serverUrl, account.auth, parsed.coverId)
        } catch (t: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a missing
            // cover.
            throw t
        } catch (e: Exception) {
            null
        }
    }
}
