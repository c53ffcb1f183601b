/*
 * Wraps a MusicPermalinkResolver with in-memory state keyed by canonical URL. Resolved tracks stay
 * cached for the life of the object, and a miss or timeout blocks lookups of that key for one
 * minute. The mutex guards both maps but is released during the resolver call, so concurrent
 * requests for the same uncached key can each reach the resolver. Album resolution only applies
 * the timeout and caches nothing.
 */
package com.velnoro.platform.search.permalink

import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.search.permalink.MusicPermalinkResolver
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves music store permalinks to searchable tracks, caching results and resolver misses.
 */
class PermalinkResolver(
    private val resolver: MusicPermalinkResolver,
    private val logger: Logger2,
    private val timeoutMillis: Long = 6_000L,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val lock = Mutex()
    private val resolvedByKey = mutableMapOf<String, ResolvedMusicPermalink>()
    // Holds the clock time of the last miss per key, and is cleared once the key resolves.
    private val missedAtByKey = mutableMapOf<String, Long>()

    /** Tries to extract and resolve a music permalink from [urlText]. */
    suspend fun resolveUrl(urlText: String): ResolvedMusicPermalink? {
        // Returns null when the text holds no track permalink.
        val permalink = MusicPermalinkParser.findTrackPermalink(urlText) ?: return null
        return resolve(permalink)
    }

    /** Resolves one parsed track permalink, using cache and bounded resolver timeouts. */
    suspend fun resolve(permalink: ParsedMusicPermalink): ResolvedMusicPermalink? {
        if (permalink.kind != MusicPermalinkKind.TRACK) {
            return null
        }
        val key = permalink.canonicalUrl
        // Returning from inside withLock still releases the mutex, because withLock unlocks in a
        // finally block.
        lock.withLock {
            resolvedByKey[key]?.let { return it }
            missedAtByKey[key]?.let { missedAt ->
                if (clock() - missedAt < LOOKUP_MISS_COOLDOWN_MILLIS) {
                    return null
                }
            }
        }
        // Runs outside the lock, so a slow lookup does not block other keys, and a timeout yields
        // null and counts as a miss.
        val resolved = withTimeoutOrNull(timeoutMillis) { resolver.resolveTrack(permalink) }
        lock.withLock {
            if (resolved == null) {
                logger.info {
                    "Permalink resolve missed or timed out for $key"
                }
                missedAtByKey[key] = clock()
            } else {
                resolvedByKey[key] = resolved
                // Drops any earlier miss, so a later failure of this key is not reported through a
                // stale timestamp.
                missedAtByKey.remove(key)
            }
        }
        return resolved
    }

    /** Resolves one parsed album permalink to a parsed permalink, when available. */
    suspend fun resolveAlbum(permalink: ParsedMusicPermalink): ParsedMusicPermalink? {
        if (permalink.kind != MusicPermalinkKind.ALBUM) {
            return null
        }
        return withTimeoutOrNull(timeoutMillis) { resolver.albumTrackPermalink(permalink) }
    }

    companion object {
        private const val LOOKUP_MISS_COOLDOWN_MILLIS: Long = 60_000L
    }
}
