package com.velnoro.p3.domain.matching

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.platform.tangle.PathNormalizer
import com.velnoro.p3.platform.tangle.PathVariants
import com.velnoro.platform.rekordbox.RekordboxPathUtils

/**
 * Matches a track against stored tracks by the path of its local file.
 *
 * The path is taken from the root source when it is a local or mounted file
 * or an iTunes file, or from a RekordboxFile / ITunesFile meta source for
 * Rekordbox / iTunes roots. It is normalised with [PathNormalizer] before
 * comparison.
 *
 * Has the same conflict handling as [CatalogIdentityMatcher]: several
 * distinct parent tracks give a [FileMatchResult.Conflict].
 */
object FilePathIdentityMatcher {

    /** The file-backed source types searched for path matches. */
    private val fileSourceTypes: Set<SourceType> = setOf(
        SourceType.LocalFolder,
        SourceType.ExternalHarddrive,
        SourceType.USB,
        SourceType.CD,
        SourceType.RekordboxFile,
        SourceType.ITunesFile,
    )

    /**
     * Mapped once at object initialisation and reused by every query.
     */
    private val fileSourceEntities: List<SourceTypeEntity> = fileSourceTypes.map { it.toEntity() }

    /**
     * Returns the file path [x] points to, or `null` when there is none, it
     * is blank or it is a remote URI (see [RekordboxPathUtils.isRemoteUri]).
     */
    fun fileIdAtSource(x: SourcedTrack): String? {
        val rootMatch: String? = when (x.rootSource.source.type) {
            SourceType.LocalFolder,
            SourceType.ExternalHarddrive,
            SourceType.USB,
            SourceType.CD -> x.rootSource.idAtSource

            SourceType.ITunesFile -> x.rootSource.idAtSource

            // Only the first RekordboxFile meta source is used; later ones are ignored.
            SourceType.Rekordbox -> x.metaSources
                .firstOrNull { it.source is Source.File.RekordboxFile }
                ?.idAtSource

            // Same first-match rule for the ITunesFile meta source of an iTunes root.
            SourceType.ITunes -> x.metaSources
                .firstOrNull { it.source is Source.File.ITunesFile }
                ?.idAtSource

            else -> null
        }
        val candidate = rootMatch ?: return null
        // A blank path or remote URI gives null, so findFileMatch returns NoMatch without
        // querying.
        if (candidate.isBlank() || RekordboxPathUtils.isRemoteUri(candidate)) return null
        return candidate
    }

    suspend fun findFileMatch(
        dao: SourceTrackDao,
        x: SourcedTrack,
    ): FileMatchResult {
        val raw = fileIdAtSource(x) ?: return FileMatchResult.NoMatch
        val normalised = PathNormalizer.normalize(raw)
        // A path that normalises to blank is treated as no path.
        if (normalised.isBlank()) return FileMatchResult.NoMatch

        // The query uses variants of the raw path; the normalised comparison below decides which
        // returned rows count.
        val variants = PathVariants.variants(raw)
        if (variants.isEmpty()) return FileMatchResult.NoMatch
        val rows = dao.findFileIdentityCandidates(
            fileSourceEntities,
            variants,
        )
        // Keep only candidates whose normalised path equals the input's.
        val distinctParents = rows
            .filter { PathNormalizer.normalize(it.idAtSource) == normalised }
            .map { it.parentTrackId }
            .toSet()
        // Several matching rows on one track collapse into one parent, so only distinct tracks
        // cause a Conflict.
        return when (distinctParents.size) {
            0 -> FileMatchResult.NoMatch
            1 -> FileMatchResult.Matched(distinctParents.first())
            else -> FileMatchResult.Conflict(distinctParents)
        }
    }
}
