/*
 * Ranks id strings by their kind and picks the better of two. It also reports whether a type
 * belongs to the same seven services, listed once in the storage enum and once in the domain enum.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.SourceType

object SourceIdRanker {
    private val supportedEntityTypes: Set<SourceTypeEntity> = setOf(
        SourceTypeEntity.Soundcloud,
        SourceTypeEntity.Spotify,
        SourceTypeEntity.Tidal,
        SourceTypeEntity.YouTube,
        SourceTypeEntity.Bandcamp,
        SourceTypeEntity.Discogs,
        SourceTypeEntity.AppleMusic,
    )
    private val supportedSourceTypes: Set<SourceType> = setOf(
        SourceType.Soundcloud,
        SourceType.Spotify,
        SourceType.Tidal,
        SourceType.YouTube,
        SourceType.Bandcamp,
        SourceType.Discogs,
        SourceType.AppleMusic,
    )
    /**
     * Matches a 26-character ULID in Crockford base32, which leaves out I, L, O and U.
     */
    private val ulidPattern = Regex("^[0-9A-HJKMNP-TV-Z]{26}$")

    fun isSupportedEntity(entity: SourceTypeEntity): Boolean = entity in supportedEntityTypes
    fun isSupportedSourceType(type: SourceType): Boolean = type in supportedSourceTypes

    // 0 = missing or pending, 1 = ULID, 2 = any other id
    fun rankId(id: String): Int {
        // Only the part after the first '|' is ranked, or the whole id if there is no '|';
        // "x|01ARZ3NDEKTSV4RRFFQ69G5FAV" ranks 1.
        val candidate = id.substringAfter('|', id).trim()
        return when {
            candidate.isEmpty() || candidate.equals("pending", ignoreCase = true) -> 0
            // Uppercasing first lets lowercase ULIDs match as well.
            ulidPattern.matches(candidate.uppercase()) -> 1
            else -> 2
        }
    }

    // Higher rank wins; on a tie the lexicographically smaller id is kept.
    fun preferredId(first: String, second: String): String {
        val rankFirst = rankId(first)
        val rankSecond = rankId(second)
        // Ranks use the stripped part, but a tie compares the full strings; "pending" against
        // "a|42" ranks 0 against 2, so "a|42" is returned.
        return when {
            rankFirst > rankSecond -> first
            rankSecond > rankFirst -> second
            else -> minOf(first, second)
        }
    }
}
