package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.data.sync.GatedDispatch
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisCandidate
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PagingRefresher
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.PlaylistRow
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceUtils
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAttributePresence
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.p3.platform.matchcache.MergeSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * Implements both TrackRepository and DuplicateMerger. Most members hand straight off to an ops
 * helper. Callers may omit mergeSinkProvider and gatedDispatch; the defaults supply a provider
 * that yields null and no dispatch.
 */
class TangleRepositoryFacade(
    private val db: TangleDatabase,
    private val tagDao: TagDao,
    private val tagAliasDao: TagAliasDao,
    private val trackDao: TrackDao,
    private val trackTagDao: TrackTagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val trackAliasDao: TrackAliasDao,
    private val playlistIndexDao: PlaylistIndexDao,
    private val playlistTrackDao: PlaylistTrackDao,
    private val plausibleRejectionDao: PlausibleRejectionDao,
    private val appSettingDao: AppSettingDao,
    private val ensureConnected: suspend () -> Either<Marker, Unit>,
    private val hasConfiguredHelperEndpoint: suspend () -> Boolean,
    private val notifyLocalMutation: () -> Unit,
    private val enqueueHelperHydrationWhenConnected: suspend () -> Unit,
    mergeSinkProvider: () -> MergeSink? = { null },
    gatedDispatch: GatedDispatch? = null,
) : TrackRepository, DuplicateMerger {
    // Normalizes the linked playlist order only when the preceding operation succeeded.
    private suspend fun Either<Marker, Unit>.withLinkedPlaylistNormalization(
        tag: Tag,
        includeMissingItems: Boolean,
        preferSelectedPlaylistAsAnchor: Boolean = false,
    ): Either<Marker, Unit> = also {
        // Uses `also`, so the receiver always comes back unchanged. A Left passes straight through
        // without normalizing, and whatever the normalization does cannot turn a Right into a
        // Left.
        if (it is Either.Right) {
            // The normalization outcome is not part of the returned value. Callers see only the
            // result of the operation that preceded it.
            normalizeLinkedPlaylistOrderForPossiblyStale(
                tag = tag,
                includeMissingItems = includeMissingItems,
                preferSelectedPlaylistAsAnchor = preferSelectedPlaylistAsAnchor,
            )
        }
    }

    // ── Repository delegation ────────────────────────────────────────────────

    override suspend fun getAllTracks(filterNode: FilterNode): Either<String, List<EntangledTrack>> =
        trackQueryOps.getAllTracks(filterNode)

    override suspend fun getAllTracksBySource(source: Source): Either<String, List<EntangledTrack>> =
        trackQueryOps.getAllTracksBySource(source)

    override fun getAllTracksByTag(tag: Tag): Flow<List<EntangledTrack>> =
        trackQueryOps.getAllTracksByTag(tag)

    override suspend fun getTrackIdsByTags(tags: List<Tag>): Map<Tag, Set<Long>> =
        trackQueryOps.getTrackIdsByTags(tags)

    // Has no override, so it is not part of TrackRepository. Only callers holding this concrete
    // class can reach it, unlike getAllTracksByEffectiveTag below.
    fun getAllTracksByTagAndLinks(tag: Tag): Flow<List<EntangledTrack>> =
        trackTagQueryOps.getAllTracksByTagAndLinks(tag)

    override fun getAllTracksByEffectiveTag(anchorTag: Tag): Flow<List<EntangledTrack>> =
        trackTagQueryOps.getAllTracksByEffectiveTag(anchorTag)

    override fun getPagedTracks(sortFilter: SortFilter?, scope: CoroutineScope?): PagingRefresher<EntangledTrack> =
        trackQueryOps.getPagedTracks(sortFilter, scope)

    override fun getPagedPlaylistTracks(
        tag: Tag,
        sortFilter: SortFilter?,
        scope: CoroutineScope?,
    ): PagingRefresher<PlaylistRow> = trackQueryOps.getPagedPlaylistTracks(tag, sortFilter, scope)

    override suspend fun getTrackById(trackId: Long): EntangledTrack? =
        trackQueryOps.getTrackById(trackId)

    override fun observeTrackById(trackId: Long): Flow<EntangledTrack?> =
        trackQueryOps.observeTrackById(trackId)

    override suspend fun getAllTracksBySourceAndDirectory(
        source: Source,
        directory: String,
    ): Either<String, List<EntangledTrack>> =
        trackQueryOps.getAllTracksBySourceAndDirectory(source, directory)

    // Failures come back as Marker, unlike the String errors of getAllTracksBySource and the other
    // list queries above.
    override suspend fun getTrackIdsBySourceInstance(source: Source): Either<Marker, List<Long>> =
        trackQueryOps.getTrackIdsBySourceInstance(source)

    override suspend fun findTrackIdBySource(source: Source, idAtSource: String): Long? =
        trackQueryOps.findTrackIdBySource(source, idAtSource)

    override suspend fun findTrackIdsBySource(source: Source, idsAtSource: Collection<String>): Map<String, Long> =
        trackQueryOps.findTrackIdsBySource(source, idsAtSource)

    override suspend fun getTrackIdsAtSource(source: Source): List<Pair<String, Long>> =
        trackQueryOps.getTrackIdsAtSource(source)

    override suspend fun getTracksByIds(trackIds: Collection<Long>): Map<Long, EntangledTrack> =
        trackQueryOps.getTracksByIds(trackIds)

    override suspend fun findTrackIdCandidates(title: String, artists: List<String>): List<Long> =
        trackQueryOps.findTrackIdCandidates(title, artists)

    override suspend fun getTrackSyncId(trackId: Long): String? =
        trackQueryOps.getTrackSyncId(trackId)

    override suspend fun findTrackIdBySyncId(syncId: String): Long? =
        trackQueryOps.findTrackIdBySyncId(syncId)

    override suspend fun enrichTrackMetadata(
        trackId: Long,
        releaseDate: LocalDate?,
        recordLabel: String?,
    ): Boolean = trackEnrichmentOps.enrichTrackMetadata(trackId, releaseDate, recordLabel)

    override suspend fun findTracksNeedingAlbumEnrichment(source: Source): Map<String, String> =
        trackEnrichmentOps.findTracksNeedingAlbumEnrichment(source)

    override suspend fun getSourceTrackMetadata(
        source: Source,
        keys: Set<String>,
    ): Map<String, Map<String, String>> = trackEnrichmentOps.getSourceTrackMetadata(source, keys)

    // The metadata lists are keyed by idAtSource. replaceKeys is forwarded as given, with no
    // filtering or defaulting here.
    override suspend fun addSourceTrackMetadata(
        source: Source,
        metadataByIdAtSource: Map<String, List<Metadata>>,
        replaceKeys: Set<String>,
    ): Int = inWriteTransaction {
        trackEnrichmentOps.addSourceTrackMetadata(
            source = source,
            metadataByIdAtSource = metadataByIdAtSource,
            replaceKeys = replaceKeys,
        )
    }

    override suspend fun findEligibleBandcampAudioAnalysisCandidates(
        source: Source.Bandcamp?,
    ): List<TrackAudioAnalysisCandidate> =
        trackAudioAnalysisOps.findEligibleBandcampAudioAnalysisCandidates(source)

    override suspend fun fillMissingSourceTrackAudioAnalysis(
        sourceTrackId: Long,
        bpm: Float?,
        key: String?,
    ): Boolean = trackAudioAnalysisOps.fillMissingSourceTrackAudioAnalysis(
        sourceTrackId = sourceTrackId,
        bpm = bpm,
        key = key,
    )

    override suspend fun fillMissingTrackBpmKey(
        trackId: Long,
        bpm: Float?,
        key: String?,
    ): Boolean = trackEnrichmentOps.fillMissingTrackBpmKey(
        trackId = trackId,
        bpm = bpm,
        key = key,
    )

    override suspend fun fillMissingTrackCover(trackId: Long, coverUrl: String): Boolean =
        trackEnrichmentOps.fillMissingTrackCover(trackId, coverUrl)

    // Not part of TrackRepository; reachable only through this concrete class.
    suspend fun findRekordboxFileRootId(trackId: Long): String? =
        trackQueryOps.findRekordboxFileRootId(trackId)

    // This reads the DAO directly instead of going through an ops helper. The rekordbox source
    // types are converted to their entity form for the query, and toSet drops URIs that appear
    // more than once.
    suspend fun getKnownRekordboxStreamingCompanionUris(): Set<String> =
        sourceTrackDao.getCompanionStreamingUris(SourceUtils.rekordboxSourceTypes.map { it.toEntity() }).toSet()

    override suspend fun applyVisibilityUpdates(updates: List<PendingSourceVisibilityUpdate>) {
        trackWriteOps.applyVisibilityUpdates(updates)
    }

    override suspend fun hasAnyTracks(): Boolean =
        trackQueryOps.hasAnyTracks()

    override suspend fun getTrackAttributePresence(): TrackAttributePresence =
        trackQueryOps.getTrackAttributePresence()

    // ── Tag delegation ───────────────────────────────────────────────────────

    override fun getPagedTags(sortFilter: SortFilter): PagingRefresher<Tag> =
        tagQueryOps.getPagedTags(sortFilter)

    override suspend fun getAllTags(sortFilter: SortFilter?): Either<String, List<Tag>> =
        tagQueryOps.getAllTags(sortFilter)

    override suspend fun getTagsForTracksMatchingFilter(filterNode: FilterNode): Either<String, List<Tag>> =
        tagQueryOps.getTagsForTracksMatchingFilter(filterNode)

    override fun observeAllTags(sortFilter: SortFilter?): Flow<List<Tag>> =
        tagQueryOps.observeAllTags(sortFilter)

    override fun getRankedTags(): Flow<List<Tag>> =
        tagQueryOps.getRankedTags()

    // Not part of TrackRepository. A null result is passed through as-is from the query helper.
    suspend fun getTagIndexInQuery(tagKey: String, sortFilter: SortFilter): Int? =
        tagQueryOps.getTagIndexInQuery(tagKey, sortFilter)

    override suspend fun hasAnyTags(): Boolean =
        tagQueryOps.hasAnyTags()

    override fun observeTag(idAtSource: String, source: Source): Flow<Tag?> =
        tagOps.observeTag(idAtSource, source)

    override suspend fun getTag(idAtSource: String, source: Source): Tag? =
        tagOps.getTag(idAtSource, source)

    override fun observeSiblingTags(tag: Tag): Flow<List<Tag>> =
        tagOps.observeSiblingTags(tag)

    // The interface name and the helper name differ, but the link group id is handed over
    // unchanged.
    override suspend fun getTagsByLinkGroupId(linkGroupId: Long): List<Tag> =
        tagOps.getTagsInGroup(linkGroupId)

}
