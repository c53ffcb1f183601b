/*
 * Builds per-playlist merge previews for a sync from one source. It gathers track display details
 * from the platform imports and the track repository, then for each tag key combines the base
 * snapshot, the library export, the platform import and the computed merge into a status, an
 * optional conflict and a list of per-track rows. mergePlaylists drives the flow: track info is
 * built once and shared by every resolvePlaylist call, which picks a status through computeStatus,
 * a conflict through buildConflict and rows through classifyItemsFor. Ordered lists are diffed
 * position by position against the merged snapshot, unordered ones by membership, and summarize
 * turns the previews into counts.
 */
package com.velnoro.p3.domain.sync.merge

import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.ListCapabilities
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.library2.TrackCoverResolver
import com.velnoro.app.domain.sync.MergeComputationResult
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotDiffer
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TangleSnapshotBundle

/**
 * Holds only the repository and keeps no mutable fields, so each call works purely from its
 * arguments plus repository reads.
 */
class PlaylistMerger(private val library: TrackRepository) {

    /**
     * Returns one preview per tag key that yields a playlist, keeping only User-visible lists that
     * are not the rekordbox collection. The filter runs after resolution, so repository lookups
     * still happen for keys that are later dropped.
     */
    suspend fun mergePlaylists(
        source: Source,
        mergeResults: Map<String, MergeComputationResult>,
        platformImports: Map<String, PlatformSnapshotBundle>,
        libraryExports: Map<String, TangleSnapshotBundle?>,
        baseSnapshots: Map<String, TagSnapshot?>
    ): List<PlaylistMergePreview> {
        val allSnapshotItems = collectSnapshotItems(mergeResults, platformImports, libraryExports, baseSnapshots)
        // Built from the pending and non-importable tracks of every import.
        val trackInfo = buildTrackInfo(platformImports)
        // Database lookups cover every item seen in any snapshot, so names are known even for rows
        // that exist only in base or merged.
        val dbTrackInfo = loadTrackInfo(source, allSnapshotItems)
        // Database entries override platform entries field by field; see mergeTrackInfo.
        val mergedTrackInfo = mergeTrackInfo(trackInfo, dbTrackInfo)
        // Keys present only in baseSnapshots are not visited, so a tag known only from the base
        // yields no preview.
        val allTagKeys = (mergeResults.keys + platformImports.keys + libraryExports.keys).toSet()

        return allTagKeys.mapNotNull { sourceIdAtSource ->
            resolvePlaylist(
                source = source,
                tagKey = sourceIdAtSource,
                mergeResult = mergeResults[sourceIdAtSource],
                platformImport = platformImports[sourceIdAtSource],
                libraryExport = libraryExports[sourceIdAtSource],
                base = baseSnapshots[sourceIdAtSource],
                trackInfo = mergedTrackInfo
            )
        }.filter { it.visibility == ListVisibility.User && it.platformListKind != PlatformListKinds.rekordboxCollection }
    }

    /**
     * Tag-like kinds (tangleTag or rekordboxMyTag) count as tags and other User-visible lists as
     * playlists; a list of neither kind counts toward neither but still adds its rows to tracks.
     * Example: a tag with 3 rows and an unresolved conflict plus a User playlist with 2 rows gives
     * tags 1, playlists 1, tracks 5, conflicts 1.
     */
    fun summarize(
        playlists: List<PlaylistMergePreview>,
        fromSource: String,
        folderChanges: List<FolderMergeChange>
    ): MergePreviewSummary {
        var playlistsAffected = 0
        var tagsAffected = 0
        var totalTrackChanges = 0
        var conflicts = 0

        for (playlist in playlists) {
            if (playlist.platformListKind == PlatformListKinds.tangleTag ||
                playlist.platformListKind == PlatformListKinds.rekordboxMyTag
            ) {
                tagsAffected++
            } else if (playlist.visibility == ListVisibility.User) {
                playlistsAffected++
            }
            // Counts every preview row, Unchanged rows included.
            totalTrackChanges += playlist.trackPreviews.size
            // A conflict counts only while its resolution is null; buildConflict always creates
            // conflicts with a null resolution.
            if (playlist.conflict?.resolution == null && playlist.conflict != null) {
                conflicts++
            }
        }

        return MergePreviewSummary(
            playlists = playlistsAffected,
            tags = tagsAffected,
            tracks = totalTrackChanges,
            conflicts = conflicts,
            sourceDisplayName = fromSource,
            folderChanges = folderChanges
        )
    }

    /**
     * Display details for one track row, looked up by track id; metadata, isHidden and
     * notImportedFrom default to empty, false and null for entries that lack them.
     */
    private data class TrackNameInfo(
        val title: String?,
        val artistName: String?,
        val albumArt: ImageItem?,
        val metadata: List<Metadata> = emptyList(),
        val isHidden: Boolean = false,
        val notImportedFrom: String? = null
    )

    /**
     * Keys entries by each pending track's root-source idAtSource. A later bundle overwrites an
     * earlier entry with the same id, and within a bundle the notImportable entries are written
     * after the pending tracks, so they replace them.
     */
    private fun buildTrackInfo(
        platformImports: Map<String, PlatformSnapshotBundle>
    ): Map<String, TrackNameInfo> {
        val result = mutableMapOf<String, TrackNameInfo>()
        platformImports.values.forEach { tag ->
            tag.pendingTracks.forEach { pt ->
                val id = pt.rootSource.idAtSource
                val platformInfo = pt.trackInfo
                // Blank titles become null so mergeTrackInfo can take a title from the database
                // entry instead.
                val name = platformInfo.title.takeIf { it.isNotBlank() }
                val artist = platformInfo.artists.firstOrNull()?.name
                // The album cover is preferred over the track's own cover.
                val art = pt.albumInfo?.albumCover ?: pt.trackCover
                val metadata = pt.rootSource.metadata
                // Hidden state comes from the visibility rules applied to the track's root source.
                result[id] = TrackNameInfo(name, artist, art, metadata, isHidden = com.velnoro.djlibrary.domain.core.TrackVisibilityRules.resolveVisibility(pt.rootSource).isHidden)
            }
            for ((trackId, meta) in tag.notImportable) {
                val title = meta.title.takeIf { it.isNotBlank() }
                // Tracks that could not be imported carry no art and record the platform they came
                // from.
                result[trackId] = TrackNameInfo(title, meta.artistName, null, notImportedFrom = meta.fromPlatform)
            }
        }
        return result
    }

    /**
     * Resolves snapshot items to library tracks in two steps: items carrying a trackId use it, the
     * rest are looked up by idAtSource under the given source, and all resolved ids are then
     * fetched in one batch.
     */
    private suspend fun loadTrackInfo(
        source: Source,
        allSnapshotItems: Collection<SnapshotItem>
    ): Map<String, TrackNameInfo> {
        val result = mutableMapOf<String, TrackNameInfo>()
        // Only items without a trackId and with a non-blank effectiveId take part in the source
        // lookup.
        val unresolvedIds = allSnapshotItems.filter { it.trackId == null && it.effectiveId.isNotBlank() }.map { it.idAtSource }
        val sourceIndex = library.findTrackIdsBySource(source, unresolvedIds)
        val allResolvedIds = (allSnapshotItems.mapNotNull { it.trackId } + sourceIndex.values)
        val dbTracks = library.getTracksByIds(allResolvedIds)
        for (item in allSnapshotItems) {
            val trackKey = item.effectiveId
            // The first item seen for a key wins; repeated occurrences and blank keys are skipped.
            if (trackKey.isBlank() || result.containsKey(trackKey)) continue
            // Items that resolve to no library track, or whose track is not returned, get no entry
            // here and keep whatever buildTrackInfo supplied.
            val resolvedTrackId = item.trackId ?: sourceIndex[item.idAtSource] ?: continue
            val dbTrack = dbTracks[resolvedTrackId] ?: continue
            val artistName = dbTrack.trackInfo.artists.firstOrNull()?.name
            val albumArt = TrackCoverResolver.resolveTrackCover(dbTrack, source, item.idAtSource)
            val title = dbTrack.trackInfo.title.takeIf { it.isNotBlank() }
            val sourceMeta = dbTrack.findSourceTrack(source)
            // Hidden only when the track has an entry for this source and the visibility rules
            // mark that entry hidden.
            val isHidden = sourceMeta != null && com.velnoro.djlibrary.domain.core.TrackVisibilityRules.isHidden(sourceMeta)
            result[trackKey] = TrackNameInfo(title, artistName, albumArt, isHidden = isHidden)
        }
        return result
    }

    /**
     * Starts from the platform map and lays each database entry over it: title, artist, art and
     * metadata come from the database when present, otherwise from the platform entry, while
     * isHidden and notImportedFrom keep the database entry's values. Example: platform {title "A",
     * art X} and database {title null, art Y} give title "A", art Y.
     */
    private fun mergeTrackInfo(
        trackInfo: Map<String, TrackNameInfo>,
        dbTrackInfo: Map<String, TrackNameInfo>
    ): Map<String, TrackNameInfo> {
        // With no database entries the platform map is returned unchanged.
        if (dbTrackInfo.isEmpty()) return trackInfo
        val result = trackInfo.toMutableMap()
        for ((trackKey, dbInfo) in dbTrackInfo) {
            val existing = result[trackKey]
            result[trackKey] = dbInfo.copy(
                title = dbInfo.title ?: existing?.title,
                artistName = dbInfo.artistName ?: existing?.artistName,
                albumArt = dbInfo.albumArt ?: existing?.albumArt,
                metadata = dbInfo.metadata.ifEmpty { existing?.metadata ?: emptyList() }
            )
        }
        return result
    }

    /**
     * Returns null when no snapshot of any kind exists for the key; otherwise combines status,
     * conflict and track rows into one preview.
     */
    private suspend fun resolvePlaylist(
        source: Source,
        tagKey: String,
        mergeResult: MergeComputationResult?,
        platformImport: PlatformSnapshotBundle?,
        libraryExport: TangleSnapshotBundle?,
        base: TagSnapshot?,
        trackInfo: Map<String, TrackNameInfo>
    ): PlaylistMergePreview? {
        val tangleSnapshot = libraryExport?.snapshot
        val platformSnapshot = platformImport?.snapshot
        val libraryChanges = mergeResult?.tangleChanges
        val platformChanges = mergeResult?.platformChanges
        val merged = mergeResult?.mergeResult?.target
        val tagSource = libraryExport?.tagSource

        // The stored tag is read only when there is no import for this key, since otherwise the
        // import's pending tag supplies name, kind, capabilities and visibility.
        val existingTag = if (platformImport == null) {
            library.getTag(tagKey, source)
        } else null

        val resolvedName = resolveName(tagKey, tagSource, platformImport, existingTag)
        // The platform-facing name is the import's tag name, falling back to the resolved name.
        val platformName = platformImport?.pendingTag?.name ?: resolvedName
        val effectiveTag = platformImport?.pendingTag ?: existingTag
        // With no tag from either place the list becomes an internal, unclassified list with full
        // capabilities, which the visibility filter in mergePlaylists then drops.
        val platformListKind = effectiveTag?.platformListKind ?: PlatformListKinds.internalUnclassified
        val platformCapabilities = effectiveTag?.capabilities ?: ListCapabilities.FULL
        val platformVisibility = effectiveTag?.visibility ?: ListVisibility.Internal

        val existsInTangle = platformSnapshot != null
        val existsInBase = base != null
        val existsInPlatform = tangleSnapshot != null

        if (!existsInTangle && !existsInBase && !existsInPlatform) return null

        val status = computeStatus(
            tagSource, existsInTangle, existsInBase, existsInPlatform,
            libraryChanges, platformChanges,
            platformImport, base
        )
        // A conflict is built only for RenamedBothSides and ModifiedBothSides.
        val conflict = buildConflict(status, tagSource, platformImport)

        val isActionable = isActionable(status)

        // isNewlyTracked marks the library side as removed and isDeletedFromPlatform the platform
        // side; classifyTrackChange uses them to report Removed rows even when that side has no
        // change set.
        val isNewlyTracked = (status == PlaylistChangeStatus.RemovedLocally) ||
            (status == PlaylistChangeStatus.ModifiedBothSides && tagSource is TagSource.PendingDeletion)
        // Also set for a both-sides conflict where the platform snapshot is gone but a base
        // exists.
        val isDeletedFromPlatform = (status == PlaylistChangeStatus.RemovedRemotely) ||
            (status == PlaylistChangeStatus.ModifiedBothSides && platformSnapshot == null && base != null)

        // hasOrder comes from the effective tag's capabilities, or from FULL when there is no tag.
        val initialTrackChanges = classifyItemsFor(
            hasOrder = platformCapabilities.hasOrder,
            base = base,
            tangle = tangleSnapshot,
            platform = platformSnapshot,
            merged = merged,
            tangleChanges = libraryChanges,
            platformChanges = platformChanges,
            isActionable = isActionable,
            isNewlyTracked = isNewlyTracked,
            isDeletedFromPlatform = isDeletedFromPlatform,
            trackInfo = trackInfo
        )
        // Non-quiet tracks listed in hiddenOnImport are marked hidden.
        val hiddenSet = platformImport?.hiddenOnImport.orEmpty()
        val trackChanges = if (hiddenSet.isEmpty()) {
            initialTrackChanges
        } else {
            initialTrackChanges.map { change ->
                if (!change.isQuiet && change.trackIdAtSource in hiddenSet) {
                    change.copy(isHidden = true)
                } else {
                    change
                }
            }
        }

        // Tag metadata comes from the imported tag; the hidden state from the effective tag's source.
        val tagMetadata = platformImport?.pendingTag?.source?.metadata ?: emptyList()
        val tagSrc = effectiveTag?.source
        // A list with no effective tag is never reported hidden.
        val isTagHidden = tagSrc?.let { com.velnoro.djlibrary.domain.core.TrackVisibilityRules.isHidden(it) } ?: false

        // previousName is filled only for a pending rename.
        return PlaylistMergePreview(
            tagName = resolvedName,
            platformName = platformName,
            tagIdAtSource = tagKey,
            platformListKind = platformListKind,
            tagType = effectiveTag?.type ?: TagType.Playlist,
            capabilities = platformCapabilities,
            visibility = platformVisibility,
            tangleSnapshot = tangleSnapshot,
            platformSnapshot = platformSnapshot,
            baseSnapshot = base,
            tangleChanges = libraryChanges,
            platformChanges = platformChanges,
            mergedSnapshot = merged,
            status = status,
            trackPreviews = trackChanges,
            conflict = conflict,
            platformTagMetadata = tagMetadata,
            isPlaylistHidden = isTagHidden,
            previousName = (tagSource as? TagSource.PendingRename)?.previousName
        )
    }

    /**
     * Ordered lists use the move-aware diff, unordered ones a plain membership diff.
     */
    private fun classifyItemsFor(
        hasOrder: Boolean,
        base: TagSnapshot?,
        tangle: TagSnapshot?,
        platform: TagSnapshot?,
        merged: TagSnapshot?,
        tangleChanges: SyncChange.Modification?,
        platformChanges: SyncChange.Modification?,
        isActionable: Boolean,
        isNewlyTracked: Boolean,
        isDeletedFromPlatform: Boolean,
        trackInfo: Map<String, TrackNameInfo>
    ): List<TrackMergePreview> {
        // Base, isNewlyTracked and isDeletedFromPlatform feed only the ordered diff; the
        // membership diff ignores them.
        return if (hasOrder) {
            diffTracksWithMoves(
                base = base,
                tangle = tangle,
                platform = platform,
                merged = merged,
                tangleChanges = tangleChanges,
                platformChanges = platformChanges,
                isActionable = isActionable,
                isNewlyTracked = isNewlyTracked,
                isDeletedFromPlatform = isDeletedFromPlatform,
                trackInfo = trackInfo
            )
        } else {
            diffTracks(
                tangle = tangle,
                platform = platform,
                merged = merged,
                tangleChanges = tangleChanges,
                platformChanges = platformChanges,
                isActionable = isActionable,
                trackInfo = trackInfo
            )
        }
    }

    /**
     * Builds one row per distinct effectiveId across library, platform and merged snapshots,
     * reading each side's change from its change set rather than from presence. Because ids are
     * collapsed into a set, a track listed twice yields a single row, and no rowKey is set.
     */
    private fun diffTracks(
        tangle: TagSnapshot?,
        platform: TagSnapshot?,
        merged: TagSnapshot?,
        tangleChanges: SyncChange.Modification?,
        platformChanges: SyncChange.Modification?,
        isActionable: Boolean,
        trackInfo: Map<String, TrackNameInfo>
    ): List<TrackMergePreview> {
        val allTrackIds = mutableSetOf<String>()
        listOf(tangle, platform, merged).forEach { snap ->
            snap?.items?.forEach { allTrackIds.add(it.effectiveId) }
        }
        // No items in any of the three snapshots gives no rows, even when the change sets list
        // removals.
        if (allTrackIds.isEmpty()) return emptyList()

        // Change sets are keyed by idAtSource and compared against each row's effectiveId.
        val tangleAdded = tangleChanges?.adds.orEmpty().map { it.idAtSource }.toSet()
        val tangleRemoved = tangleChanges?.removes.orEmpty().map { it.idAtSource }.toSet()
        val tangleMoved = tangleChanges?.moves.orEmpty().map { it.idAtSource }.toSet()
        val platformAdded = platformChanges?.adds.orEmpty().map { it.idAtSource }.toSet()
        val platformRemoved = platformChanges?.removes.orEmpty().map { it.idAtSource }.toSet()
        val platformMoved = platformChanges?.moves.orEmpty().map { it.idAtSource }.toSet()

        return allTrackIds.map { trackId ->
            val info = trackInfo[trackId]

            val tangleHas = tangle?.items?.any { it.effectiveId == trackId } == true
            val platformHas = platform?.items?.any { it.effectiveId == trackId } == true

            // Removal is checked before add and move, so an id listed in several change lists
            // reports Removed.
            val tangleChange = when {
                trackId in tangleRemoved -> TrackChangeType.Removed
                trackId in tangleAdded -> TrackChangeType.Added
                trackId in tangleMoved -> TrackChangeType.Moved
                else -> TrackChangeType.Unchanged
            }

            val platformChange = when {
                trackId in platformRemoved -> TrackChangeType.Removed
                trackId in platformAdded -> TrackChangeType.Added
                trackId in platformMoved -> TrackChangeType.Moved
                else -> TrackChangeType.Unchanged
            }

            // The library side wins for display. Example: library Unchanged and platform Added
            // shows Added; library Removed and platform Added shows Removed.
            val displayChange = when {
                tangleChange != TrackChangeType.Unchanged -> tangleChange
                platformChange != TrackChangeType.Unchanged -> platformChange
                else -> TrackChangeType.Unchanged
            }

            // Rows are selectable only when the playlist status is not actionable.
            TrackMergePreview(
                trackIdAtSource = trackId,
                trackName = info?.title,
                artistName = info?.artistName,
                albumArt = info?.albumArt,
                changeType = displayChange,
                tangleChangeType = tangleChange,
                platformChangeType = platformChange,
                existsInTangle = tangleHas,
                existsOnPlatform = platformHas,
                isSelectable = !isActionable,
                platformTrackMetadata = info?.metadata ?: emptyList(),
                isHidden = info?.isHidden ?: false,
                notImportedFrom = info?.notImportedFrom
            )
        }
    }

    /**
     * Move-aware track diff for ordered lists.
     */
    private fun diffTracksWithMoves(
        base: TagSnapshot?,
        tangle: TagSnapshot?,
        platform: TagSnapshot?,
        merged: TagSnapshot?,
        tangleChanges: SyncChange.Modification?,
        platformChanges: SyncChange.Modification?,
        isActionable: Boolean,
        isNewlyTracked: Boolean,
        isDeletedFromPlatform: Boolean,
        trackInfo: Map<String, TrackNameInfo>
    ): List<TrackMergePreview> {
        // An id repeated within any of the four snapshots is treated as a duplicate everywhere, so
        // its rows are told apart by occurrence rather than by id alone.
        val duplicates = findDuplicateIds(base, tangle, platform, merged)

        val baseKeys = buildTrackKeys(base, duplicates)
        val tangleKeys = buildTrackKeys(tangle, duplicates)
        val platformKeys = buildTrackKeys(platform, duplicates)
        val mergedKeys = buildTrackKeys(merged, duplicates)

        // Each side is diffed against base. Without a base all three diffs are null, every merged
        // row is matched through findIndexOf, and the later passes add nothing.
        val mergedDiff = if (base != null && merged != null) SnapshotDiffer.classifyItems(base, merged) else null
        val tangleDiff = if (base != null && tangle != null) SnapshotDiffer.classifyItems(base, tangle) else null
        val platformDiff = if (base != null && platform != null) SnapshotDiffer.classifyItems(base, platform) else null

        val results = mutableListOf<TrackMergePreview>()

        // Positions already given to a row, per snapshot; the fallback search and passes two to
        // four skip these so a position is not reused.
        val resultBaseIndices = mutableSetOf<Int>()
        val resultTangleIndices = mutableSetOf<Int>()
        val resultPlatformIndices = mutableSetOf<Int>()

        // Builds one row from the occurrences matched on each side; key supplies the track id and
        // is the last fallback for move matching.
        fun buildRow(
            rowKey: String,
            baseKey: TrackPreviewOccurrence?,
            tangleKey: TrackPreviewOccurrence?,
            platformKey: TrackPreviewOccurrence?,
            key: TrackPreviewOccurrence,
            isInMerged: Boolean
        ): TrackMergePreview {
            val trackId = key.item.effectiveId
            val info = trackInfo[trackId]
            val isDuplicate = trackId in duplicates

            // Each side looks for moves at its own occurrence, falling back to the base occurrence
            // and then to key when that side lacks the track.
            val tangleChange = classifyTrackChange(
                wasInBase = baseKey != null,
                isInTarget = tangleKey != null,
                key = tangleKey ?: baseKey ?: key,
                targetChanges = tangleChanges,
                isDuplicate = isDuplicate,
                isRemovedOnSide = isNewlyTracked
            )
            val platformChange = classifyTrackChange(
                wasInBase = baseKey != null,
                isInTarget = platformKey != null,
                key = platformKey ?: baseKey ?: key,
                targetChanges = platformChanges,
                isDuplicate = isDuplicate,
                isRemovedOnSide = isDeletedFromPlatform
            )
            // The merge change compares base only with merged, so a row from passes three or four,
            // which has no base and is not in merged, reports Unchanged here.
            val mergeChange = classifyChange(baseKey != null, isInMerged)

            // The merged outcome wins, then the library side, then the platform side.
            val displayChange = when {
                mergeChange != TrackChangeType.Unchanged -> mergeChange
                tangleChange != TrackChangeType.Unchanged -> tangleChange
                platformChange != TrackChangeType.Unchanged -> platformChange
                else -> TrackChangeType.Unchanged
            }

            return TrackMergePreview(
                trackIdAtSource = trackId,
                trackName = info?.title,
                artistName = info?.artistName,
                albumArt = info?.albumArt,
                changeType = displayChange,
                tangleChangeType = tangleChange,
                platformChangeType = platformChange,
                existsInTangle = tangleKey != null,
                existsOnPlatform = platformKey != null,
                isSelectable = !isActionable,
                platformTrackMetadata = info?.metadata ?: emptyList(),
                rowKey = rowKey,
                isHidden = info?.isHidden ?: false,
                notImportedFrom = info?.notImportedFrom
            )
        }

        // Maps each merged position back to the base position it survived from.
        val mergedToBase = mergedDiff?.survivorMap.orEmpty()
            .entries
            .associate { (baseIdx, mergedIdx) -> mergedIdx to baseIdx }

        // Pass one: one row per merged position, in merged order.
        for ((mergedIdx, mergedKey) in mergedKeys.withIndex()) {
            val baseIdx = mergedToBase[mergedIdx]

            // A surviving base item follows the same base position into the library snapshot; an
            // item new in the merge takes the first unused library position holding the same
            // track, trying the diff's added positions first.
            val matchedTangleIdx = if (baseIdx != null) tangleDiff?.survivorMap?.get(baseIdx) else findIndexOf(
                keys = tangleKeys,
                candidateIndices = tangleDiff?.addedToIndices,
                resultIndices = resultTangleIndices,
                trackId = mergedKey.item.effectiveId
            )

            val matchedPlatformIdx = if (baseIdx != null) platformDiff?.survivorMap?.get(baseIdx) else findIndexOf(
                keys = platformKeys,
                candidateIndices = platformDiff?.addedToIndices,
                resultIndices = resultPlatformIndices,
                trackId = mergedKey.item.effectiveId
            )

            if (baseIdx != null) resultBaseIndices += baseIdx
            if (matchedTangleIdx != null) resultTangleIndices += matchedTangleIdx
            if (matchedPlatformIdx != null) resultPlatformIndices += matchedPlatformIdx

            results += buildRow(
                rowKey = mergedKey.rowKey,
                baseKey = baseIdx?.let { baseKeys.getOrNull(it) },
                tangleKey = matchedTangleIdx?.let { tangleKeys.getOrNull(it) },
                platformKey = matchedPlatformIdx?.let { platformKeys.getOrNull(it) },
                key = mergedKey,
                isInMerged = true
            )
        }

        // Pass two: base items dropped from the merge, in base order, each still matched to the
        // position where it survives on either side.
        val removedInMerged = mergedDiff?.removedFromIndices.orEmpty()
        for (baseIdx in removedInMerged.sorted()) {
            if (baseIdx in resultBaseIndices) continue
            val baseKey = baseKeys.getOrNull(baseIdx) ?: continue
            resultBaseIndices += baseIdx

            val matchedTangleIdx = tangleDiff?.survivorMap?.get(baseIdx)
            val matchedPlatformIdx = platformDiff?.survivorMap?.get(baseIdx)

            if (matchedTangleIdx != null) {
                resultTangleIndices += matchedTangleIdx
            }
            if (matchedPlatformIdx != null) {
                resultPlatformIndices += matchedPlatformIdx
            }

            results += buildRow(
                rowKey = baseKey.rowKey,
                baseKey = baseKey,
                tangleKey = matchedTangleIdx?.let { tangleKeys.getOrNull(it) },
                platformKey = matchedPlatformIdx?.let { platformKeys.getOrNull(it) },
                key = baseKey,
                isInMerged = false
            )
        }

        // Pass three: library additions not already used by an earlier row; these rows have no
        // base and no platform occurrence.
        val tangleAddedIndices = tangleDiff?.addedToIndices.orEmpty()
        for (tangleIdx in tangleAddedIndices.sorted()) {
            if (tangleIdx in resultTangleIndices) continue
            val tangleKey = tangleKeys.getOrNull(tangleIdx) ?: continue
            resultTangleIndices += tangleIdx
            results += buildRow(
                rowKey = tangleKey.rowKey,
                baseKey = null,
                tangleKey = tangleKey,
                platformKey = null,
                key = tangleKey,
                isInMerged = false
            )
        }

        // Pass four: platform additions not already used; these rows have no base and no library
        // occurrence.
        val platformAddedIndices = platformDiff?.addedToIndices.orEmpty()
        for (platformIdx in platformAddedIndices.sorted()) {
            if (platformIdx in resultPlatformIndices) continue
            val platformKey = platformKeys.getOrNull(platformIdx) ?: continue
            resultPlatformIndices += platformIdx
            results += buildRow(
                rowKey = platformKey.rowKey,
                baseKey = null,
                tangleKey = null,
                platformKey = platformKey,
                key = platformKey,
                isInMerged = false
            )
        }

        // Row order is merged order, then merge removals, then unused library additions, then
        // unused platform additions.
        return results
    }

    /**
     * Returns the first position in keys holding trackId that no earlier row has taken, scanning
     * candidateIndices in ascending order before all positions. Example: keys [A, B, A] with
     * candidates {2} and no used positions returns 2 for A; with 2 already used it falls back and
     * returns 0.
     */
    private fun findIndexOf(
        keys: List<TrackPreviewOccurrence>,
        candidateIndices: Set<Int>?,
        resultIndices: Set<Int>,
        trackId: String
    ): Int? {
        val candidates = candidateIndices.orEmpty()
        fun matchAt(idx: Int): Boolean = idx !in resultIndices && keys.getOrNull(idx)?.item?.effectiveId == trackId
        // Try the candidate positions first, in order
        for (idx in candidates.sorted()) {
            if (matchAt(idx)) return idx
        }
        // Fall back to any unused position holding the track
        for (idx in keys.indices) {
            if (matchAt(idx)) return idx
        }
        return null
    }

    /**
     * Without a change set a side reports Unchanged, except that a side marked removed reports
     * Removed for base rows it no longer holds. With a change set, presence decides Added and
     * Removed, and otherwise a matching move marks Moved. Example: a duplicated id with a move at
     * occurrence 1 gives Moved for the row whose key has occurrenceIndex 1 and Unchanged for
     * occurrence 0.
     */
    private fun classifyTrackChange(
        wasInBase: Boolean,
        isInTarget: Boolean,
        key: TrackPreviewOccurrence,
        targetChanges: SyncChange.Modification?,
        isDuplicate: Boolean,
        isRemovedOnSide: Boolean
    ): TrackChangeType {
        if (targetChanges == null && isRemovedOnSide && wasInBase && !isInTarget) {
            return TrackChangeType.Removed
        }
        if (targetChanges == null) return TrackChangeType.Unchanged

        if (wasInBase && !isInTarget) return TrackChangeType.Removed
        if (!wasInBase && isInTarget) return TrackChangeType.Added

        // For non-duplicates any move of the id counts; duplicates must also match the occurrence
        // index.
        val hasMove = targetChanges.moves.any { it.idAtSource == key.item.effectiveId && (!isDuplicate || it.beforeIdOccurrence == key.occurrenceIndex) }
        return if (hasMove) TrackChangeType.Moved else TrackChangeType.Unchanged
    }

    /**
     * Presence only: Removed when only in base, Added when only in target, Unchanged when in both
     * or neither.
     */
    private fun classifyChange(wasInBase: Boolean, isInTarget: Boolean): TrackChangeType {
        return when {
            wasInBase && !isInTarget -> TrackChangeType.Removed
            !wasInBase && isInTarget -> TrackChangeType.Added
            else -> TrackChangeType.Unchanged
        }
    }

    /**
     * An id is a duplicate if it appears more than once within a single snapshot; appearing once
     * in each of several snapshots does not count.
     */
    private fun findDuplicateIds(vararg snapshots: TagSnapshot?): Set<String> {
        val duplicates = mutableSetOf<String>()
        for (snapshot in snapshots.filterNotNull()) {
            val counts = snapshot.items.groupingBy { it.effectiveId }.eachCount()
            for ((trackId, count) in counts) {
                if (count > 1) duplicates.add(trackId)
            }
        }
        return duplicates
    }

    /**
     * Resolve the tag's display name: a pending rename wins, then the imported tag's name,
     * then the stored tag's name, and finally the source tag ID.
     */
    private fun resolveName(
        sourceTagId: String,
        tagSource: TagSource?,
        platformImport: PlatformSnapshotBundle?,
        existingTag: Tag?
    ): String {
        if (tagSource is TagSource.PendingRename) {
            return tagSource.newName
        }
        platformImport?.pendingTag?.name?.let { return it }
        if (existingTag != null) return existingTag.name

        return sourceTagId
    }

    /**
     * Additions, removals and conflicting modifications are actionable; everything else is not.
     */
    private fun isActionable(status: PlaylistChangeStatus): Boolean = when (status) {
        PlaylistChangeStatus.ModifiedBothSides -> true
        PlaylistChangeStatus.AddedLocally -> true
        PlaylistChangeStatus.AddedRemotely -> true
        PlaylistChangeStatus.RemovedLocally -> true
        PlaylistChangeStatus.RemovedRemotely -> true
        else -> false
    }

    /**
     * Compute the playlist's change status.
     */
    private fun computeStatus(
        tagSource: TagSource?,
        existsInTangle: Boolean,
        existsInBase: Boolean,
        existsInPlatform: Boolean,
        tangleChanges: SyncChange.Modification?,
        platformChanges: SyncChange.Modification?,
        platformImport: PlatformSnapshotBundle?,
        base: TagSnapshot?
    ): PlaylistChangeStatus {
        // Pending library states are checked first and decide the status on their own, before any
        // presence checks.
        if (tagSource is TagSource.PendingCreation) {
            return PlaylistChangeStatus.AddedLocally
        }

        // A pending deletion becomes a conflict only when the platform side also has changes.
        if (tagSource is TagSource.PendingDeletion) {
            return if (platformChanges != null && hasChanges(platformChanges))
                PlaylistChangeStatus.ModifiedBothSides
            else
                PlaylistChangeStatus.RemovedLocally
        }

        // Compares the library's new name with the imported and base names. Example: base "Mix",
        // import "Mix", new "Set" gives RenamedLocally; base "Mix", import "Club", new "Set" gives
        // RenamedBothSides; base "Mix", import "Club", new "Mix" gives RenamedRemotely.
        if (tagSource is TagSource.PendingRename) {
            val newName = tagSource.newName
            val platformName = platformImport?.pendingTag?.name
            val baseName = base?.tagName
            return when {
                // With no base name, any imported name that differs from the new name counts as a
                // rename on both sides.
                baseName == null -> {
                    if (platformName != null && platformName != newName)
                        PlaylistChangeStatus.RenamedBothSides
                    else PlaylistChangeStatus.RenamedLocally
                }
                platformName == baseName -> PlaylistChangeStatus.RenamedLocally
                newName == baseName -> PlaylistChangeStatus.RenamedRemotely
                else -> {
                    if (platformName == newName) PlaylistChangeStatus.RenamedLocally
                    else PlaylistChangeStatus.RenamedBothSides
                }
            }
        }

        if (existsInTangle && !existsInBase && !existsInPlatform) {
            return PlaylistChangeStatus.AddedRemotely
        }

        // Missing from existsInTangle but present in base and existsInPlatform becomes a conflict
        // when tangleChanges has changes, otherwise RemovedRemotely.
        if (!existsInTangle && existsInBase && existsInPlatform) {
            return if (tangleChanges != null && hasChanges(tangleChanges))
                PlaylistChangeStatus.ModifiedBothSides
            else
                PlaylistChangeStatus.RemovedRemotely
        }

        if (existsInTangle && existsInBase) {
            val currentName = base?.tagName
            val platformName = platformImport?.pendingTag?.name
            // A remote rename needs both names known and different, and it takes priority over
            // content changes.
            val nameChangedRemotely = currentName != null && platformName != null && platformName != currentName
            val hasTrackChanges = tangleChanges != null && hasChanges(tangleChanges)
            val hasContentChanges = platformChanges != null && hasChanges(platformChanges)

            return when {
                nameChangedRemotely -> PlaylistChangeStatus.RenamedRemotely
                hasContentChanges || hasTrackChanges -> PlaylistChangeStatus.Modified
                else -> PlaylistChangeStatus.NoPlaylistChanges
            }
        }

        // Any other combination, such as existsInPlatform without a base, reports
        // NoPlaylistChanges.
        return PlaylistChangeStatus.NoPlaylistChanges
    }

    /**
     * Offers two options mapped to KeepTangle and KeepPlatform, with wording chosen by whether the
     * library side is a pending deletion; the resolution starts null, which summarize counts as
     * unresolved.
     */
    private fun buildConflict(
        status: PlaylistChangeStatus,
        tagSource: TagSource?,
        platformImport: PlatformSnapshotBundle?
    ): PlaylistConflict? {
        return when (status) {
            PlaylistChangeStatus.RenamedBothSides -> {
                val tangleRename = tagSource as? TagSource.PendingRename
                // Without both names no rename conflict is built, so a RenamedBothSides status can
                // stand with no conflict.
                val tangleName = tangleRename?.newName ?: return null
                val platformName = platformImport?.pendingTag?.name ?: return null
                val platformLabel = platformImport.pendingTag.source.source.displayName
                PlaylistConflict(
                    type = ConflictType.RenamedBothSides,
                    resolution = null,
                    options = listOf(
                        ConflictOption("Keep Tangle name: \"$tangleName\"", ConflictResolution.KeepTangle),
                        ConflictOption("Keep $platformLabel name: \"$platformName\"", ConflictResolution.KeepPlatform)
                    )
                )
            }
            PlaylistChangeStatus.ModifiedBothSides -> {
                val isDeleted = tagSource is TagSource.PendingDeletion
                // Falls back to the word "platform" when the import gives no source display name.
                val platformLabel = platformImport?.pendingTag?.source?.source?.displayName ?: "platform"
                PlaylistConflict(
                    type = ConflictType.RemovedOneSideModifiedOther,
                    resolution = null,
                    options = listOf(
                        if (isDeleted)
                            ConflictOption("Discard $platformLabel changes and delete playlist", ConflictResolution.KeepTangle)
                        else
                            ConflictOption("Keep playlist and restore on $platformLabel", ConflictResolution.KeepTangle),
                        if (isDeleted)
                            ConflictOption("Keep $platformLabel changes and restore playlist", ConflictResolution.KeepPlatform)
                        else
                            ConflictOption("Accept deletion and remove from Tangle", ConflictResolution.KeepPlatform)
                    )
                )
            }
            else -> null
        }
    }

    /**
     * Gather all snapshot items from all available sources.
     */
    private fun collectSnapshotItems(
        mergeResults: Map<String, MergeComputationResult>,
        platformImports: Map<String, PlatformSnapshotBundle>,
        libraryExports: Map<String, TangleSnapshotBundle?>,
        baseSnapshots: Map<String, TagSnapshot?>
    ): List<SnapshotItem> {
        // Items are kept with repeats across snapshots; loadTrackInfo keeps only the first item
        // per key.
        val allItems = mutableListOf<SnapshotItem>()
        baseSnapshots.values.forEach { it?.items?.let(allItems::addAll) }
        mergeResults.values.forEach { it.mergeResult.target?.items?.let(allItems::addAll) }
        platformImports.values.forEach { allItems.addAll(it.snapshot.items) }
        libraryExports.values.forEach { it?.snapshot?.items?.let(allItems::addAll) }
        return allItems
    }
}
