package com.velnoro.p3.domain.matching

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.mappers.toEntity

/**
 * Matches a track against stored tracks by its Spotify catalogue id.
 *
 * Only inputs whose root source is Spotify or SpotifyCsv and whose id is a
 * 22-character base62 string are looked up; all others give
 * [CatalogMatchResult.NoMatch]. The lookup searches the counterpart Spotify
 * source type (Spotify -> SpotifyCsv, SpotifyCsv -> Spotify) via
 * [SourceTrackDao.findCatalogIdentityCandidates]. Several distinct parent
 * tracks give a [CatalogMatchResult.Conflict].
 */
object CatalogIdentityMatcher {

    /** The Spotify source types. */
    private val counterpartTypes: Set<SourceType> = setOf(
        SourceType.Spotify,
        SourceType.SpotifyCsv,
    )

    /** A 22-character base62 id. */
    private val idPattern = Regex("^[A-Za-z0-9]{22}$")

    /**
     * Returns the counterpart Spotify source types for the root source of
     * [x], or `null` when the root source is not a Spotify source.
     */
    fun counterpartTypesOf(x: SourcedTrack): Set<SourceType>? = when (x.rootSource.source.type) {
        // Each type maps only to the other, so a SpotifyCsv track is never matched against
        // SpotifyCsv rows, nor Spotify against Spotify.
        SourceType.SpotifyCsv -> setOf(SourceType.Spotify)
        SourceType.Spotify -> setOf(SourceType.SpotifyCsv)
        else -> null
    }

    /** Whether [x] has a Spotify root source with a well-formed id. */
    fun isCatalogIdentifiable(x: SourcedTrack): Boolean =
        counterpartTypesOf(x) != null &&
            idPattern.matches(x.rootSource.idAtSource)

    suspend fun findCatalogMatch(
        dao: SourceTrackDao,
        x: SourcedTrack,
    ): CatalogMatchResult {
        // Rejects non-Spotify roots and ids that are not 22 base62 characters before any database
        // query.
        if (!isCatalogIdentifiable(x)) return CatalogMatchResult.NoMatch
        // Never null after the check above; the elvis only unwraps the type.
        val targets = counterpartTypesOf(x) ?: return CatalogMatchResult.NoMatch
        val targetTypes = targets.map { it.toEntity() }
        val oid = x.rootSource.idAtSource
        val rows = dao.findCatalogIdentityCandidates(targetTypes, oid)
        // Several rows on one track count once, so duplicate source rows still give Matched.
        val distinctParents = rows.map { it.parentTrackId } .toSet()
        return when (distinctParents.size) {
            0 -> CatalogMatchResult.NoMatch
            1 -> CatalogMatchResult.Matched(distinctParents.first())
            else -> CatalogMatchResult.Conflict(distinctParents)
        }
    }
}
