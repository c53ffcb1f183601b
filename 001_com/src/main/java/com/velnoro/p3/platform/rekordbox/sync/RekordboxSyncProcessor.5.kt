package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.SourceInstanceVisibility
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagCapabilities
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.app.domain.sync.NotImportableTrack
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSampleFilter
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxStreamingUri
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrack
import com.velnoro.platform.rekordbox.RekordboxTrackResolver
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import com.velnoro.platform.rekordbox.MetaSourceRule
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.platform.rekordbox.SourceEntryRegistry
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import com.velnoro.p3.platform.rekordbox.sync.SnapshotPositionComparator
import com.velnoro.p3.platform.rekordbox.sync.SyncDefaults

import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector

class RekordboxSyncProcessor(
        private val database: RekordboxGateway,
        private val preferences: PreferencesRepository,
        private val rekordboxApi: RekordboxSourceChecker,
        private val collectionReader: RekordboxTrackResolver =
                RekordboxTrackResolver(database, rekordboxApi),
        private val backupPolicy: RekordboxTrackRepository? = null,
        private val tagMapper: RekordboxAvailability = RekordboxAvailability(),
        private val clock: Clock = SyncDefaults.getClock(),
) : SyncBackend {
    private var entriesById: Map<String, CachedEntry> = emptyMap()
    private var folders: List<FolderMergeChange> = emptyList()
    private var libraryFolders: List<LibraryFolder> = emptyList()
    private var pendingChanges: List<PendingSourceVisibilityUpdate> = emptyList()

    /**
     * A null path never matches. Default sound tracks always match, and anything else needs a
     * plain case-sensitive string prefix match against some rule.
     */
    private fun containsEntry(filePath: String?, rules: List<MetaSourceRule>): Boolean {
        if (filePath == null) return false
        return RekordboxSampleFilter.isDefaultSoundTrack(filePath) ||
                rules.any { filePath.startsWith(it.folderPrefix) }
    }

    /**
     * A type is dropped when its source is not found or its type is not entry-defined. The last
     * rule argument is true only for Smb sources.
     */
    private suspend fun loadConfiguredRules(): List<MetaSourceRule> {
        return metadataSyncTypes(readSourceVisibilityOverrides()).mapNotNull { type ->
            val source = preferences.getSourceById(type.id) ?: return@mapNotNull null
            if (!source.type.isEntryDefinedSource) return@mapNotNull null
            MetaSourceRule(source, folderPrefixFor(source.type), source.type == SourceType.Smb)
        }
    }

    /**
     * A stored preference wins. Only a null preference falls back to syncState.
     */
    @OptIn(ExperimentalTime::class)
    private suspend fun callShouldSyncSource(type: SourceType): Boolean =
            preferences.isSyncEnabled(type) ?: syncState.shouldSyncSource(type)

    /**
     * Track ids and tag association ids share one set, so equal numbers from the two collapse into
     * one entry.
     */
    private suspend fun findSourceIds(entries: List<RekordboxTrack>): Set<Long> =
            entries
                    .flatMap {
                        listOf(it.id.toLong()) + it.tagAssociations.map { assoc -> assoc.id }
                    }
                    .toSet()

    suspend fun findReachableIds(entryIds: List<Long>): Set<Long> =
            collectionReader.findReachableTrackIds(entryIds)

    /**
     * In collectionOnly mode the database is not queried, and only the collection id maps to
     * "Collection".
     */
    private suspend fun queryEntryNames(collectionOnly: Boolean): Map<String, String> {
        return if (collectionOnly) {
            buildMap { put(PlatformListKinds.rekordboxCollection, "Collection") }
        } else {
            database.getEntries(eligibleSourceTypes).associate { it.id to it.name }
        }
    }

    /** Reads entry ids from the database and adds the collection id. */
    override suspend fun listIdentifiers(): Set<String> {
        // The collection id is added even when the database returns no entries, and the set drops
        // any duplicate id.
        return buildSet {
            database.getEntries(eligibleSourceTypes).forEach { add(it.id) }
            add(PlatformListKinds.rekordboxCollection)
        }
    }

    /**
     * The path lookup runs only when some synced type is a metadata source. The result is either
     * the single collection entry or empty.
     */
    private suspend fun resolveCollectionNames(): Map<String, String> {
        val collection =
                if (metadataSyncTypes(readSourceVisibilityOverrides())
                                .any(SourceType::isMetadataSource)
                ) collectionReader.resolvePath(listOf("Collection"))
                else null

        return if (collection.supportsCollectionAccess) {
            mapOf(PlatformListKinds.rekordboxCollection to "Collection")
        } else {
            emptyMap()
        }
    }

    private suspend fun FlowCollector<SyncUpdate>.emitSyncProgress(
            source: Source.Rekordbox,
            entries: List<RekordboxTag>,
            unsortedTags: List<RekordboxTag>,
            pairs: Map<String, String>,
            entryTracks: List<RekordboxTrack>,
            metadataSources: List<MetaSourceRule>,
            includeCollection: Boolean,
    ) {
        val currentSourceId = preferences.currentSourceId()
        val metadataFolders = SourceEntryRegistry()
        val sourcesByType =
                metadataSources.associate { it.source.type to it.source }

        val trackFilenames = mutableMapOf<String, NotImportableTrack>()
        val hiddenTrackIds = mutableSetOf<String>()
        val availableTags = mutableMapOf<String, Tag>()
        val snapshotItems = mutableMapOf<String, MutableList<SnapshotItem>>()
        val tracksByTagId = mutableMapOf<String, MutableSet<EntangledTrack>>()
        // Collection is seeded here so the non-null assertions on snapshotItems["Collection"] and
        // tracksByTagId["Collection"] below cannot fail; those are only reached when
        // includeCollection is true.
        if (includeCollection) {
            availableTags["Collection"] =
                    Tag(
                            source = TagSource.Active(source, "Collection"),
                            name = "Collection",
                            type = TagType.Collection,
                            color = null,
                            capabilities = TagCapabilities.forCollection(),
                    )
            snapshotItems["Collection"] = mutableListOf()
            tracksByTagId["Collection"] = mutableSetOf()
        }

        // Every known list gets an empty item list and track set up front, so lists without tracks
        // still produce a snapshot. A later tag with the same id replaces an earlier one.
        for (entry in entries + unsortedTags) {
            val tag = entry.mapToTag(source)
            availableTags[tag.id] = tag
            snapshotItems[tag.id] = mutableListOf()
            tracksByTagId[tag.id] = mutableSetOf()
        }

        emit(SyncUpdate.Progress("Fetching tags and playlists of tracks..."))

        // Get a mapping of tracks to tags
        val trackTagXrefs =
                database.loadTagsByTrack(listIds = if (includeCollection) null else pairs.keys)

        // This mapping is for setting track positions within playlists
        val sourceXrefs =
                database.loadSubItemsByTrack(listIds = if (includeCollection) null else pairs.keys)

        // The 0 / N update is skipped for an empty track list, as is the closing update below.
        if (entryTracks.isNotEmpty()) {
            emit(
                    SyncUpdate.Progress(
                            message = "Processing track 0 / ${entryTracks.size}",
                            current = 0,
                            total = entryTracks.size,
                    )
            )
        }

        entryTracks
                .withIndex()
                .forEach { (idx, it) ->
                    val current = idx + 1
                    // Progress goes out only on every 50th track. For 120 tracks the updates are
                    // 0, 50, 100 and then the closing 120 / 120.
                    if (current % 50 == 0) {
                        emit(
                                SyncUpdate.Progress(
                                        message = "Processing track $current / ${entryTracks.size}",
                                        current = current,
                                        total = entryTracks.size,
                                )
                        )
                    }
                    val inLocalSource = containsEntry(it.filePath, metadataSources)
                    // The companion source is looked up only for tracks inside a metadata source
                    // while Collection is included. A URI whose companion type has no configured
                    // source yields null and registers nothing.
                    val streamingCompanion =
                            if (inLocalSource && includeCollection) {
                                RekordboxStreamingUri.parse(it.filePath)?.let { uri ->
                                    sourcesByType[uri.companionSourceType]?.let { companion ->
                                        uri to companion
                                    }
                                }
                            } else {
                                null
                            }
                    streamingCompanion?.let { (uri, companion) ->
                        val companionSourceType = uri.companionSourceType
                        val visible = callShouldSyncSource(uri.nativePlatformType)
                        metadataFolders.register(
                                companionSourceType,
                                companion.id,
                                uri.rawFolderPath,
                                SourceInstanceVisibility.of(visible),
                        )
                        // Hidden tracks still get their snapshot items. They are only flagged per
                        // list through hiddenTrackIds.
                        if (!visible) hiddenTrackIds.add(it.id)
                    }
                    // Skip tracks outside the metadata sources unless their path is a remote URI
                    val isLocal =
                            inLocalSource ||
                                    it.filePath?.let { path -> RekordboxPathUtils.isRemoteUri(path) } == true
                    // Tracks that are neither under a metadata source nor remote are dropped
                    // entirely, including from Collection. The companion registration above has
                    // already run for them only if inLocalSource was true, so nothing is
                    // registered for a dropped track.
                    if (!isLocal) return@forEach

                    // All entries this track is a part of
                    val trackEntries = trackTagXrefs[it.id].orEmpty()

                    // Entries are filtered to only include ones we have enabled sync for
                    val trackTags =
                            trackEntries
                                    .mapNotNull { e ->
                                        pairs[e.id]?.also { name ->
                                            if (name != e.name) {
                                                // A name mismatch is only logged. The tag is still
                                                // kept and is built from the database entry, not
                                                // from the name in pairs.
                                                SyncDefaults.logger().warn("RekordboxSyncProcessor") {
                                                    describeInconsistentTag(e, name)
                                                }
                                            }
                                        }
                                                ?.let { e.mapToTag(source) }
                                    }
                                    .distinctBy { e -> e.id }
                    // When includeCollection is true the cross-references were loaded for every
                    // list, so this filter is what limits playlists to those in pairs.
                    val trackSourceXrefs =
                            sourceXrefs[it.id].orEmpty().filter { xref -> xref.tag.id in pairs }
                    val playlistTags =
                            trackSourceXrefs.map { listEntry -> listEntry.tag.mapToTag(source) }
                    val allTags = trackTags + playlistTags

                    // The date is parsed once per track and shared by all of that track's items.
                    val datetime = parseDateTime(it.dateAdded)
                    // Tracks outside every metadata source but with a remote path are recorded as
                    // NotImportableTrack and get snapshot items. They are never added to
                    // tracksByTagId, so a list can name tracks it carries no track object for.
                    if (!inLocalSource) {
                        val title = it.title
                        val artist = it.artists.firstOrNull()
                        // The non-null assertion holds because reaching here with inLocalSource
                        // false means the path passed RekordboxPathUtils.isRemoteUri, so it cannot
                        // be null.
                        val canonicalFilename = RekordboxPathUtils.canonicalFilename(it.filePath!!)
                        trackFilenames[it.id] =
                                NotImportableTrack(
                                        title = title,
                                        artist = artist,
                                        relativePath = canonicalFilename,
                                )
                        if (includeCollection) {
                            // Collection and plain tag items always use position 0. Only playlist
                            // cross-references carry a real position.
                            snapshotItems["Collection"]!!.add(
                                    SnapshotItem(
                                            idAtSource = it.id,
                                            position = 0,
                                            firstSeenAt = datetime,
                                    )
                            )
                        }
                        trackTags.forEach { tag ->
                            snapshotItems
                                    .getOrPut(tag.id) { mutableListOf() }
                                    .add(
                                            SnapshotItem(
                                                    idAtSource = it.id,
                                                    position = 0,
                                                    firstSeenAt = datetime,
                                            )
                                    )
                        }
                        trackSourceXrefs.forEach { trackSource ->
                            snapshotItems
                                    .getOrPut(trackSource.tag.id) { mutableListOf() }
                                    .add(
                                            SnapshotItem(
                                                    idAtSource = it.id,
                                                    position = trackSource.position,
                                                    firstSeenAt = datetime,
                                            )
                                    )
                        }
                        return@forEach
                    }
                    // Cross-references are grouped per list, so a track that appears twice in one
                    // playlist gets two PositionEntry values under a single PlaylistPosition.
                    val track =
                            it.mapToTrack(
                                    tags = allTags,
                                    playlistPositions =
                                            trackSourceXrefs
                                                    .groupBy { xref -> xref.tag.id }
                                                    .map { (listId, xrefs) ->
                                                        PlaylistPosition(
                                                                source,
                                                                listId,
                                                                xrefs.map { xref ->
                                                                    PositionEntry(it.id, xref.position, null)
                                                                },
                                                        )
                                                    },
                                    sourceId = currentSourceId,
                                    rekordboxSource = source,
                                    metadataSources =
                                            metadataSources,
                            )
                    // Default sound tracks get extra sources registered in metadataFolders, which
                    // feeds the pending updates read at the end.
                    val finalTrack =
                            if (RekordboxSampleFilter.isDefaultSoundTrack(it)) {
                                RekordboxSampleFilter.addRekordboxSources(
                                        folders = metadataFolders,
                                        source = source,
                                        trackId = it.id,
                                        track = track,
                                )
                            } else {
                                track
                            }
                    // Add to Collection if it's configured
                    if (includeCollection) {
                        snapshotItems["Collection"]!!.add(
                                SnapshotItem(
                                        idAtSource = it.id,
                                        position = 0,
                                        firstSeenAt = datetime,
                                )
                        )
                        tracksByTagId["Collection"]!!.add(finalTrack)
                    }
                    trackTags.forEach { tag ->
                        snapshotItems
                                .getOrPut(tag.id) { mutableListOf() }
                                .add(
                                        SnapshotItem(
                                                idAtSource = it.id,
                                                position = 0,
                                                firstSeenAt = datetime,
                                        )
                                )
                        tracksByTagId.getOrPut(tag.id) { mutableSetOf() }.add(finalTrack)
                    }
                    trackSourceXrefs.forEach { trackSource ->
                        snapshotItems
                                .getOrPut(trackSource.tag.id) { mutableListOf() }
                                .add(
                                        SnapshotItem(
                                                idAtSource = it.id,
                                                position = trackSource.position,
                                                firstSeenAt = datetime,
                                        )
                                )
                        tracksByTagId
                                .getOrPut(trackSource.tag.id) { mutableSetOf() }
                                .add(finalTrack)
                    }
                }

        if (entryTracks.isNotEmpty()) {
            emit(
                    SyncUpdate.Progress(
                            message = "Processing track ${entryTracks.size} / ${entryTracks.size}",
                            current = entryTracks.size,
                            total = entryTracks.size,
                    )
            )
        }

        val snapshots = mutableListOf<PlatformSnapshotBundle>()
        // Items and tracks are looked up by tag.source.id, while the maps were filled by tag.id or
        // by the literal "Collection". These keys must agree, or the list comes out empty.
        for (tag in availableTags.values) {
            // Sorting happens before the distinctBy below, so for an unordered list the copy kept
            // is the first one under SnapshotPositionComparator.
            val sortedItems =
                    snapshotItems[tag.source.id]
                            ?.sortedWith(SnapshotPositionComparator())
                            .orEmpty()
            // Unordered lists keep each track only once
            val items =
                    if (!tag.capabilities.hasOrder) sortedItems.distinctBy { it.idAtSource }
                    else sortedItems
            val snapshot = TagSnapshot(source = source, listId = tag.source.id, items = items)
            // Filenames and hidden ids are narrowed to the items of this list, so each bundle
            // carries only its own tracks.
            snapshots.add(
                    PlatformSnapshotBundle(
                            snapshot = snapshot,
                            tag = tag,
                            tracks = tracksByTagId[tag.source.id].orEmpty(),
                            trackFilenames =
                                    items.mapNotNull { item ->
                                        trackFilenames[item.idAtSource]?.let { item.idAtSource to it }
                                    }.toMap(),
                            hiddenTrackIds =
                                    items.mapNotNull { item ->
                                        item.idAtSource.takeIf { it in hiddenTrackIds }
                                    }.toSet(),
                    ),
            )
        }

        // This is read only after every track has been registered, and it replaces any value left
        // from an earlier run.
        pendingChanges = metadataFolders.pendingUpdates()
        // Order matters to collectors: first the count of lists, then one ListSnapshot per list,
        // then Success last with the pending changes.
        emit(SyncUpdate.Progress("Read ${snapshots.size} lists", expectedLists = snapshots.size))
        snapshots.forEach { emit(SyncUpdate.ListSnapshot(it)) }
        emit(SyncUpdate.Success(emptyList(), folders, libraryFolders, pendingChanges))
    }

    private class Entry(val id: String, val alreadyThere: Boolean)
}
