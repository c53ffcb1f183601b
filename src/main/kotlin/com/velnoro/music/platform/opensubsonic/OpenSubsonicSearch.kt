/*
 * Searches every active OpenSubsonic account in parallel for a text query and turns the songs
 * found into plain-text search matches with cover URLs. Both isAvailable and search go through
 * loadActiveAccounts, so the enabled flag and the source status decide which servers take part.
 * For each account, the full query is tried first, then fallback tokens until some songs come
 * back. A failing server is logged and yields no matches, so results from the other servers still
 * arrive.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.SearchRequest
import com.velnoro.p3.platform.subsonic.SubsonicClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class OpenSubsonicSearch(
    private val accounts: OpenSubsonicAccountStore,
    private val sources: SourceRepository,
    private val client: SubsonicClient,
    private val enabled: StateFlow<Boolean>,
    private val logger: Logger2
) : SearchProvider {
    override val sourceType = SourceType.OpenSubsonic

    override suspend fun isAvailable(): Boolean {
        if (!enabled.value) return false
        return loadActiveAccounts().isNotEmpty()
    }

    override suspend fun search(r: SearchRequest, text: String): ProviderSearchResponse {
        val query = text.trim()
        if (query.isEmpty()) return ProviderSearchResponse()
        val alreadyHeld = r.originalTrack?.sources?.map { it.source }.orEmpty()
        val activeAccounts = loadActiveAccounts()
        // Accounts whose source holdsAnyOf the original track's sources are dropped, so servers
        // the track already comes from are not searched again.
        val accounts = activeAccounts.filterNot { (source, _) -> source.holdsAnyOf(alreadyHeld) }
        // All searches run as children of this scope and awaitAll keeps account order.
        // searchAccount swallows ordinary exceptions, so one failing server does not cancel its
        // siblings.
        val matches = coroutineScope {
            accounts.map { (source, account) ->
                async { searchAccount(source, account, query, tokenizeQuery(query, r)) }
            }.awaitAll()
        }.flatten()
        return ProviderSearchResponse(candidates = matches)
    }

    private suspend fun searchAccount(
        source: Source.OpenSubsonic,
        account: OpenSubsonicAccount,
        query: String,
        tokens: List<String>
    ): List<SearchMatch> = try {
        var songs = client.searchSongs(account.serverUrl, account.auth, query, 20)
        val tokenIterator = tokens.iterator()
        // The loop stops at the first non-empty result or when tokens run out, so an account costs
        // at most 1 + 8 calls.
        while (songs.isEmpty() && tokenIterator.hasNext()) {
            songs = client.searchSongs(account.serverUrl, account.auth, tokenIterator.next(), 20)
        }
        songs.map { song ->
            val mapped = TrackMapper.fromSubsonic(song)
            // A cover URL is built only when the mapped song has cover art; otherwise coverRef
            // stays null.
            val coverArtUrl = mapped.coverArt?.let { CoverUrlCodec.buildCoverUrl(source, it) }
            SearchMatch.PlainTextMatch(
                source = source,
                songId = mapped.id,
                matchInfo = SearchMatch.MatchInfo(
                    title = mapped.title,
                    artist = mapped.artist,
                    durationSeconds = mapped.durationSeconds?.toLong(),
                    album = mapped.album,
                    isrc = mapped.isrc
                ),
                coverRef = coverArtUrl
            )
        }
    } catch (ce: CancellationException) {
        // Cancellation is rethrown rather than swallowed by the generic catch, so cancelling
        // search still stops these children.
        throw ce
    } catch (e: Exception) {
        // Only the exception class name is logged, not its message.
        logger.warn(TAG) { "Music server search failed on ${source.host}: ${e::class.simpleName}" }
        emptyList()
    }

    /** Ordered fallback queries: the request title alone, then shrinking word windows from both ends. */
    private fun tokenizeQuery(query: String, r: SearchRequest): List<String> {
        // For "daft punk one more time" with no original track, the tokens are "punk one more
        // time", "daft punk one more", "one more time", "daft punk one", "more time", "daft punk",
        // "time" and "daft". A one-word query yields only the title, if any.
        val words = query.split(whitespace).filter { it.isNotEmpty() }
        val playlistTitle = r.originalTrack
            ?.let { r.title.trim() }
            ?.takeIf { it.isNotEmpty() }
        val tokens = buildList {
            playlistTitle?.let(::add)
            for (length in words.size - 1 downTo 1) {
                add(words.takeLast(length).joinToString(" "))
                add(words.take(length).joinToString(" "))
            }
        }
        return tokens
            .filter { it.length >= 4 || it.contains(' ') }
            .filterNot { it.equals(query, ignoreCase = true) }
            .distinctBy { it.lowercase() }
            .take(8)
    }

    private suspend fun loadActiveAccounts(): List<Pair<Source.OpenSubsonic, OpenSubsonicAccount>> {
        // The enabled flag is checked again here because search does not call isAvailable first.
        if (!enabled.value) return emptyList()
        // first() takes a single snapshot of the sources flow rather than observing it.
        return sources.observeByType(SourceType.OpenSubsonic).first()
            .filter { it.status == SourceStatus.Active }
            .mapNotNull { info ->
                val source = info.source as? Source.OpenSubsonic ?: return@mapNotNull null
                val account = accounts.findAccount(source) ?: return@mapNotNull null
                source to account
            }
    }

    private companion object {
        const val TAG = "OpenSubsonicSearch"
        val whitespace = Regex("\\s+")
    }
}
