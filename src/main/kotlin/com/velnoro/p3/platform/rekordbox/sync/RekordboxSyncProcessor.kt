/*
 * Reads a Rekordbox database through the gateway and turns its playlists, "my tags", folders and
 * tracks into a stream of sync updates. The stream carries progress messages, one snapshot bundle
 * per list, and a final success that holds the folder diff and the visibility registrations. It
 * also writes list changes back (create, delete, rename, adds, removes and reorders) and turns app
 * tracks into Rekordbox collection tracks. Each public entry point connects the gateway and
 * disconnects it in a finally block. State lives in the instance between calls: entriesById is
 * filled on every read and checked before every write, so a list edited in Rekordbox since the
 * last read raises ListChangedException instead of being overwritten.
 */
package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.platform.rekordbox.MetaSourceRule
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.platform.rekordbox.RekordboxTrackResolver
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import kotlin.time.Clock
import kotlin.time.Instant
import com.velnoro.app.domain.sync.SyncUpdate
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.p3.domain.sync.merge.FolderMerger
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.SourceInstanceVisibility
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.SyncVisibilityReason
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.app.domain.sync.NotImportableTrack
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.platform.rekordbox.RekordboxSampleFilter
import com.velnoro.platform.rekordbox.RekordboxStreamingUri
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrack
import com.velnoro.platform.rekordbox.SourceEntryRegistry
import com.velnoro.p3.platform.rekordbox.sync.SnapshotPositionComparator
import com.velnoro.p3.platform.rekordbox.sync.SyncDefaults
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.TagSyncValidator
import com.velnoro.app.domain.sync.SyncArgumentException
import arrow.core.Either
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.app.domain.sync.ListChangedException
import com.velnoro.app.domain.sync.PlaylistItemChange
import com.velnoro.djlibrary.domain.core.TrackColor
import com.velnoro.domain.sync.review.CrossSourceReach
import com.velnoro.platform.rekordbox.RekordboxBackup
import com.velnoro.platform.rekordbox.StreamingPlatform
import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import com.velnoro.p3.logging.AppLogger as SyncLogger
import kotlinx.coroutines.flow.first

/**
 * One instance carries its caches (list entries, playlist ids, source-type answers, backup state)
 * from a read sync into later writes, so reads and writes are meant to go through the same
 * instance; backups may be absent, in which case no backup is ever taken.
 */
class RekordboxSyncProcessor(
    private val gateway: RekordboxGateway,
    private val trackRepository: TrackRepository,
    private val preferences: PreferencesRepository,
    private val sourceRepository: SourceRepository,
    private val sourceChecker: RekordboxSourceChecker,
    private val backups: RekordboxTrackRepository? = null,
    private val availability: RekordboxAvailability = RekordboxAvailability(),
    private val clock: Clock = Clock.System,
) : SyncBackend {
    /**
     * The six Rekordbox-family source types this backend answers for, including the streaming and
     * file companions that sit beside the main Rekordbox source.
     */
    override fun supportedTypes(): Set<SourceType> = setOf(
        SourceType.Rekordbox,
        SourceType.RekordboxFile,
        SourceType.RekordboxSoundcloud,
        SourceType.RekordboxTidal,
        SourceType.RekordboxBeatport,
        SourceType.RekordboxBeatsource
    )

    /**
     * Reads availability.ready on every call, so the answer follows the current readiness instead
     * of being fixed at construction.
     */
    override fun supportsBatching(): Boolean = availability.ready.value

    override fun priority(): Float = 0.2f

    /**
     * Time of the last backup, set only when Rekordbox was ready at that moment; syncIfDue
     * compares it with SyncDefaults.cacheTtl.
     */
    private var lastSyncTime: Instant? = null

    /**
     * Once true, syncIfDue returns at once for the rest of this instance's life; nothing in this
     * class sets it back to false.
     */
    private var initialized: Boolean = false

    private val sourceResolver = SourceResolver2(SourceType.Rekordbox, sourceRepository)

    /**
     * Memo for loadRekordboxFile; stays null until the repository call succeeds.
     */
    private var rekordboxFile: Source.File.RekordboxFile? = null

    private var selectedIds: Set<String>? = null

    private var knownIds: Set<String>? = null

    private var folderChanges: List<FolderMergeChange> = emptyList()

    private var libraryFolders: List<LibraryFolder> = emptyList()

    private var pendingVisibilityUpdates: List<PendingSourceVisibilityUpdate> = emptyList()

    /** Name and member ids of one list, as read when it was last synced or written. */
    private data class CachedEntry(
        val name: String,
        val trackIds: List<String>,
    )

    // Remembers per source type whether an active source of that type exists.
    private val enabledBySourceType: MutableMap<SourceType, Boolean> = mutableMapOf()

    /**
     * Built once at construction, so it shares this processor's source repository and source
     * checker.
     */
    private val trackResolver = RekordboxTrackResolver(
        repository = sourceRepository,
        lookup = sourceChecker,
    )

    /**
     * Throws IllegalStateException both when the resolver finds nothing and when it finds a source
     * that is not a Rekordbox source.
     */
    override suspend fun loadSource(): Source =
        sourceResolver.resolveSource() as? Source.Rekordbox
            ?: error("No Rekordbox source instance found")

    private suspend fun loadRekordboxFile(): Source.File.RekordboxFile? {
        // A cached file source is returned without touching the repository again.
        rekordboxFile?.let { return it }
        // A failed lookup leaves the memo null, so the next call asks the repository again.
        rekordboxFile = sourceRepository.getOrCreateRekordboxFile().getOrNull()
        return rekordboxFile
    }

    // One recognition rule for each linked Soundcloud or file source that exists.
    private suspend fun loadTags(): List<MetaSourceRule> = buildList {
        // Unlike the file source, this one is not memoized, so each call asks the repository; a
        // failure just drops the Soundcloud rule.
        val soundcloud = sourceRepository.getOrCreateRekordboxSoundcloud().getOrNull()
        if (soundcloud != null) {
            add(MetaSourceRule({ isSoundcloudTrackId(it) }, soundcloud))
        }
        val file = loadRekordboxFile()
        if (file != null) {
            add(MetaSourceRule({ isFileTrackId(it) }, file))
        }
    }

    /**
     * Answers whether an active source of the given type exists, caching the first answer per type
     * for the life of this instance, so a source switched on or off later is not noticed.
     */
    private suspend fun isSourceTypeEnabled(type: SourceType?): Boolean {
        // Null is answered directly and never cached; callShouldSyncSource relies on this for
        // platforms with no native type.
        if (type == null) return false
        return enabledBySourceType.getOrPut(type) {
            sourceRepository.getByType(type).any { it.status == SourceStatus.Active }
        }
    }

    /**
     * A null path never matches. Default sound tracks always match, and anything else needs a
     * match from some rule.
     */
    private fun containsEntry(filePath: String?, rules: List<MetaSourceRule>, track: RekordboxTrack? = null): Boolean {
        if (filePath == null) return false
        // The default-sound check runs only when a track is passed; rules are tried in list order
        // and the first match is enough.
        return (track != null && RekordboxSampleFilter.isDefaultSoundTrack(track)) ||
                rules.any { it.matches(filePath) }
    }

    /**
     * A slot in the order built by mergeSnapshotItems; alreadyThere is false for tracks added in
     * this change, so findTagIndex can anchor later adds on pre-existing slots only.
     */
    private class Entry(
        val id: String,
        val alreadyThere: Boolean,
    )

    /**
     * A null identifier set means a full sync, with the collection, folders, colours and library
     * registration; a set of ids syncs only those lists. The flow is cold, so nothing connects
     * until it is collected.
     */
    override fun observeChanges(identifiers: Set<String>?): Flow<SyncUpdate> = flow {
        /**
         * The cast cannot fail, because loadSource already rejects anything that is not a
         * Rekordbox source.
         */
        val source = loadSource() as Source.Rekordbox

        emit(SyncUpdate.Progress("Connecting to Rekordbox..."))

        /**
         * Checked before connecting: with no path configured the flow emits one Error update and
         * completes normally instead of throwing.
         */
        if (preferences.rekordboxDbPath().isBlank()) {
            emit(SyncUpdate.Error("Rekordbox DB path not configured"))
            return@flow
        }

        /**
         * Connecting inside the try means the finally block disconnects even when connect itself
         * fails.
         */
        try {
            gateway.connect()
            val rules = loadTags()
            if (identifiers == null) {
                emitSyncFlow(this, source, rules)
                // Runs only after a full sync has finished without throwing; a filtered sync never
                // registers the library.
                registerLibraryIfConfigured()
            } else {
                emitItems(this, identifiers, source, rules)
            }
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it is not turned into an Error update; every
            // other exception becomes one Error update and ends the flow.
            if (e is CancellationException) throw e
            SyncLogger.get().error("RekordboxSyncProcessor", e) { "Error syncing Rekordbox: ${e.message}" }
            emit(SyncUpdate.Error("Error syncing Rekordbox: ${e.message}"))
        } finally {
            gateway.disconnect()
        }
    }

    /**
     * Stores the library id only when none is stored yet; a missing summary or a summary without
     * an id leaves the preference untouched.
     */
    private suspend fun registerLibraryIfConfigured() {
        if (preferences.libraryId(SourceType.Rekordbox) != null) return
        val summary = gateway.getLibrarySummary(preferences.rekordboxDbPath()) ?: return
        val libraryId = summary.libraryId ?: return
        preferences.setLibraryId(SourceType.Rekordbox, libraryId)
    }

    private var syncedPlaylistIds: Set<String>? = null

    // Loads the selected tags and playlists and the tracks of the cached entries, then emits the sync items.
    private suspend fun emitItems(
        collector: FlowCollector<SyncUpdate>,
        selectedIds: Set<String>,
        rekordbox: Source.Rekordbox,
        sourceRules: List<MetaSourceRule>,
    ) {
        // Cue playlists are dropped before matching ids, so selecting a cue playlist's id yields
        // no list.
        collector.emit(SyncUpdate.Progress("Fetching tags and playlists..."))

        val selectedTags = gateway.loadMyTags().filter { selectedIds.contains(it.id) }

        val selectedPlaylists = gateway.loadTags()
            .filter { !RekordboxPathUtils.isCuePlaylist(it.name) }
            .filter { selectedIds.contains(it.id) }
        syncedPlaylistIds = selectedPlaylists.map { it.id }.toMutableSet()

        // Runs before track ids are collected from entriesById below.
        syncTagEntries(selectedPlaylists, selectedTags)

        // Id-to-name map of the lists to include; emitSyncProgress uses it to decide which of a
        // track's memberships count. If an id appears in both lists, the playlist name wins
        // because it comes later.
        val tagNames = (selectedTags + selectedPlaylists).associate { it.id to it.name }

        // Gathers ids from every cached entry, including lists cached by earlier syncs of this
        // instance; the LinkedHashSet drops duplicates and keeps first-seen order.
        val trackIds = entriesById.values.flatMapTo(LinkedHashSet()) { it.trackIds }

        collector.emit(SyncUpdate.Progress("Fetching ${trackIds.size} tracks..."))

        val tracks = gateway.loadTracksByIds(trackIds)

        if (knownIds == null) {
            knownIds = gateway.loadLibraryTrackIds()
        }

        // Passing false leaves out the Collection list and the streaming-companion registration,
        // which happen only in a full sync.
        collector.emitSyncProgress(rekordbox, selectedTags, selectedPlaylists, tagNames, tracks, sourceRules, false)
    }

    val sourceTypes: Set<SourceType> = setOf(SourceType.Rekordbox)

    private var tagIds: Set<String>? = null

    private var trackIds: Set<String>? = null

    private var folders: List<FolderMergeChange> = emptyList()

    // Loads tags, playlists, folders and tracks from Rekordbox, reporting progress along the way.
    private suspend fun emitSyncFlow(emitter: FlowCollector<SyncUpdate>, rekordbox: Source.Rekordbox, rules: List<MetaSourceRule>) {
        // Colours are written to the track repository before any track is read.
        emitter.emit(SyncUpdate.Progress("Syncing color definitions..."))
        syncTrackColors()

        emitter.emit(SyncUpdate.Progress("Fetching tags and playlists..."))
        val myTags = gateway.loadMyTags()
        val tags = gateway.loadTags().filter {
            !RekordboxPathUtils.isCuePlaylist(it.name)
        }

        emitter.emit(SyncUpdate.Progress("Fetching folders..."))
        val playlists = gateway.loadPlaylists()
        val folderTags = gateway.loadFolders()
        // Playlist folders and tag-category folders are mapped separately so each keeps its own
        // LibraryFolderKind in the merged list.
        val playlistFolders = playlists.map { it.toLibraryFolder(rekordbox, LibraryFolderKind.Playlist) }
        val tagFolders = folderTags.map { it.toLibraryFolder(rekordbox, LibraryFolderKind.TagCategory) }
        val allFolders = playlistFolders + tagFolders
        val previousFolders = trackRepository.getLibraryFolders(rekordbox)
        // Stored in a field because the final Success update of emitSyncProgress carries this
        // diff; a filtered sync re-sends whatever the last full sync left here.
        folders = FolderMerger.diff(
            current = previousFolders,
            incoming = allFolders,
        )
        libraryFolders = allFolders
        tagIds = tags.map { it.id }.toMutableSet()
        // Playlists are cached in database order and my tags as sorted ids, matching how
        // verifyTagUpdate reads them back before a write.
        syncTagEntries(tags, myTags)
        val tagNames = (myTags + tags).associate { it.id to it.name }

        emitter.emit(SyncUpdate.Progress("Fetching tracks..."))
        val trackLimit = TRACK_LOAD_LIMIT
        // With the limit at zero every track in the database is loaded.
        val tracks = gateway.loadTracks(trackLimit)
        trackIds = tracks.filter { track ->
            val path = track.filePath
            path != null && containsEntry(path, rules, track) && RekordboxPathUtils.isLocalFilePath(path)
        }.map { it.id }.toSet()

        // True adds the Collection list and registers streaming companions.
        emitter.emitSyncProgress(rekordbox, myTags, tags, tagNames, tracks, rules, true)
    }

    /**
     * Name and member ids of each list as last read or written, keyed by id at source. It is
     * filled by syncTagEntries, refreshed after every write and renamed on rename, and
     * verifyTagUpdate compares it with the live database before a write.
     */
    private var entriesById: MutableMap<String, CachedEntry> = mutableMapOf()

    /**
     * The visibility registrations of the last emitSyncProgress run, also sent in its Success
     * update.
     */
    private var pendingChanges: List<PendingSourceVisibilityUpdate> = emptyList()

    /**
     * A streaming companion is shown only while its native platform has an active source; a
     * platform with no native type never is.
     */
    private suspend fun callShouldSyncSource(type: SourceType?): Boolean =
            isSourceTypeEnabled(type)

    /**
     * Tracks already linked to Rekordbox are reachable, and so are those a promotion plan
     * resolves for.
     */
    override suspend fun findReachableIds(ids: List<Long>): Set<Long> {
        // Ids with no stored track are dropped; an id counts here if any of its sources is a
        // Rekordbox source.
        val linked = ids.filterTo(LinkedHashSet()) { id ->
            trackRepository.getTrackById(id)?.sources?.any { it.source is Source.Rekordbox } == true
        }
        // findMatchableTrackIds looks only at tracks with no Rekordbox source, so the two parts of
        // the union never overlap.
        return linked + findMatchableTrackIds(ids)
    }

    /** Reads entry ids from the database and adds the collection id. */
    override suspend fun listIdentifiers(): Set<String> {
        // Unlike the sync paths, cue playlists are not filtered out of this id set.
        try {
            gateway.connect()
            return buildSet {
                (gateway.loadTags() + gateway.loadMyTags()).forEach { add(it.id) }
                // The fixed id of the collection pseudo-list; the same literal is used for the
                // Collection tag, its snapshot and the guard in applyChange.
                add("Collection")
            }
        } finally {
            gateway.disconnect()
        }
    }

    /**
     * Builds one snapshot per list from the tracks and their memberships, then emits progress, a
     * "Read N lists" update, one Bundle per list and a final Success. Tracks that only stream from
     * another platform become not-importable items that still take their place in list snapshots.
     */
    private suspend fun FlowCollector<SyncUpdate>.emitSyncProgress(
            source: Source.Rekordbox,
            entries: List<RekordboxTag>,
            unsortedTags: List<RekordboxTag>,
            pairs: Map<String, String>,
            entryTracks: List<RekordboxTrack>,
            metadataSources: List<MetaSourceRule>,
            includeCollection: Boolean,
    ) {
        // The database path doubles as the dbPath of every mapped track.
        val currentSourceId = preferences.rekordboxDbPath()
        val metadataFolders = SourceEntryRegistry()
        // Keyed by source type, so a streaming companion is found only when a rule with that type
        // exists; with more than one rule of a type the last one wins.
        val sourcesByType =
                metadataSources.associate { it.source.type to it.source }

        // Rekordbox ids of tracks that are listed but cannot be imported, with what is shown for
        // them instead.
        val trackFilenames = mutableMapOf<String, NotImportableTrack>()
        val hiddenTrackIds = mutableSetOf<String>()
        val availableTags = mutableMapOf<String, Tag>()
        val snapshotItems = mutableMapOf<String, MutableList<SnapshotItem>>()
        val tracksByTagId = mutableMapOf<String, MutableSet<SourcedTrack>>()
        // Only a full sync creates the Collection list, so the later "Collection" lookups with !!
        // run only under the same includeCollection check.
        if (includeCollection) {
            availableTags["Collection"] =
                    Tag(
                            source = TagSource.Active(source, "Collection"),
                            name = "Collection",
                            type = TagType.Collection,
                            comments = null,
                            platformListKind = PlatformListKinds.rekordboxCollection,
                    )
            snapshotItems["Collection"] = mutableListOf()
            tracksByTagId["Collection"] = mutableSetOf()
        }

        // Every included list gets an empty item list and track set up front, so a list with no
        // tracks still produces a snapshot bundle.
        for (entry in entries + unsortedTags) {
            val tag = entry.mapToTag(source)
            availableTags[tag.id] = tag
            snapshotItems[tag.id] = mutableListOf()
            tracksByTagId[tag.id] = mutableSetOf()
        }

        emit(SyncUpdate.Progress("Fetching tags and playlists of tracks..."))

        // Get a mapping of tracks to tags
        val trackTagXrefs =
                gateway.loadTagsByTrack(if (includeCollection) null else pairs.keys)

        // This mapping is for setting track positions within playlists
        val sourceXrefs =
                gateway.loadSubItemsByTrack(if (includeCollection) null else pairs.keys)

        // The first progress value is sent only when there is at least one track, so an empty
        // library gets no "0 / 0" message.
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
                    // Progress is sent every 50 tracks: for 120 tracks the updates read 50 and
                    // 100, and the closing update after the loop reports 120 / 120.
                    if (current % 50 == 0) {
                        emit(
                                SyncUpdate.Progress(
                                        message = "Processing track $current / ${entryTracks.size}",
                                        current = current,
                                        total = entryTracks.size,
                                )
                        )
                    }
                    // Whether one of the rule sources claims this track's path; default sound
                    // tracks count as claimed.
                    val inLocalSource = containsEntry(it.filePath, metadataSources, it)
                    // Only a full sync registers companions, and only for claimed tracks whose
                    // path parses as a streaming URI whose companion type has a rule source.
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
                        // The companion stays visible only while its native platform has an active
                        // source.
                        val visible = callShouldSyncSource(uri.nativePlatformType)
                        metadataFolders.register(
                                companionSourceType,
                                companion.id,
                                uri.rawFolderPath,
                                SourceInstanceVisibility(
                                        syncHidden = !visible,
                                        syncReason = if (visible) null else SyncVisibilityReason.PlatformDisconnected,
                                ),
                        )
                        // Hidden tracks are still imported; their ids end up in hiddenOnImport of
                        // each bundle that lists them.
                        if (!visible) hiddenTrackIds.add(it.id)
                    }
                    // Skip tracks outside the metadata sources unless their path is a remote URI
                    val isLocal =
                            inLocalSource ||
                                    it.filePath?.let { path -> RekordboxPathUtils.isRemoteUri(path) } == true
                    // A track that is neither claimed nor a remote URI appears in no snapshot and
                    // no track set.
                    if (!isLocal) return@forEach

                    // All entries this track is a part of
                    val trackEntries = trackTagXrefs[it.id].orEmpty()

                    // Entries are filtered to only include ones we have enabled sync for
                    val trackTags =
                            trackEntries
                                    .mapNotNull { e ->
                                        pairs[e.id]?.also { name ->
                                            if (name != e.name) {
                                                // A name mismatch is only logged; the membership is
                                                // still kept, and the tag is built from the
                                                // cross-reference entry, not from the name in pairs.
                                                SyncDefaults.clock.warn("RekordboxSyncProcessor") {
                                                    describeInconsistentTag(e, name)
                                                }
                                            }
                                        }
                                                ?.let { e.mapToTag(source) }
                                    }
                                    .distinctBy { e -> e.id }
                    // Playlist memberships are kept one per occurrence, so a track listed twice in
                    // a playlist yields two entries with their own positions.
                    val trackSourceXrefs =
                            sourceXrefs[it.id].orEmpty().filter { xref -> xref.tag.id in pairs }
                    val playlistTags =
                            trackSourceXrefs.map { listEntry -> listEntry.tag.mapToTag(source) }
                    val allTags = trackTags + playlistTags

                    // Unparseable or missing dates give a null addedAt instead of failing the
                    // sync.
                    val datetime = parseDateTime(it.dateAdded)
                    // Reaching this branch means the path passed the remote-URI check, so filePath
                    // is not null here. Such tracks keep their place in every list but are never
                    // added to tracksByTagId.
                    if (!inLocalSource) {
                        val title = it.title
                        val artist = it.artists.firstOrNull()
                        val platformName = RekordboxPathUtils.sourceDisplayName(it.filePath!!)
                        trackFilenames[it.id] =
                                NotImportableTrack(
                                        title = title,
                                        artistName = artist,
                                        fromPlatform = platformName,
                                )
                        if (includeCollection) {
                            snapshotItems["Collection"]!!.add(
                                    SnapshotItem(
                                            idAtSource = it.id,
                                            position = 0,
                                            addedAt = datetime,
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
                                                    addedAt = datetime,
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
                                                    addedAt = datetime,
                                            )
                                    )
                        }
                        return@forEach
                    }
                    // Playlist positions are grouped per list: a track at positions 3 and 7 of
                    // playlist P yields one PlaylistPosition for P with two entries.
                    val track =
                            it.mapToTrack(
                                    tags = allTags,
                                    positions =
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
                                    dbPath = currentSourceId,
                                    rekordbox = source,
                                    rules =
                                            metadataSources,
                            )
                    // Default sound tracks get their extra sources added and registered in
                    // metadataFolders; other tracks are used as mapped.
                    val finalTrack =
                            if (RekordboxSampleFilter.isDefaultSoundTrack(it)) {
                                RekordboxSampleFilter.addRekordboxSources(
                                        registry = metadataFolders,
                                        rekordbox = source,
                                        idAtSource = it.id,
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
                                        addedAt = datetime,
                                )
                        )
                        tracksByTagId["Collection"]!!.add(finalTrack)
                    }
                    // Tags have no order, so every tag item gets position 0.
                    trackTags.forEach { tag ->
                        snapshotItems
                                .getOrPut(tag.id) { mutableListOf() }
                                .add(
                                        SnapshotItem(
                                                idAtSource = it.id,
                                                position = 0,
                                                addedAt = datetime,
                                        )
                                )
                        // Track sets hold each mapped track once per list, however often it
                        // appears.
                        tracksByTagId.getOrPut(tag.id) { mutableSetOf() }.add(finalTrack)
                    }
                    trackSourceXrefs.forEach { trackSource ->
                        snapshotItems
                                .getOrPut(trackSource.tag.id) { mutableListOf() }
                                .add(
                                        SnapshotItem(
                                                idAtSource = it.id,
                                                position = trackSource.position,
                                                addedAt = datetime,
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
        for (tag in availableTags.values) {
            // Items are read by the tag's source id, the same key the lists were created under,
            // and sorted with SnapshotPositionComparator.
            val sortedItems =
                    snapshotItems[tag.source.id]
                            ?.sortedWith(SnapshotPositionComparator())
                            .orEmpty()
            // Unordered lists keep each track only once
            val items =
                    if (!tag.capabilities.hasOrder) sortedItems.distinctBy { it.idAtSource }
                    else sortedItems
            val snapshot = TagSnapshot(source = source, tagIdAtSource = tag.source.id, items = items, tagName = tag.name)
            // Each bundle gets only the not-importable and hidden ids that occur in its own items.
            snapshots.add(
                    PlatformSnapshotBundle(
                            snapshot = snapshot,
                            pendingTag = tag,
                            pendingTracks = tracksByTagId[tag.source.id].orEmpty(),
                            notImportable =
                                    items.mapNotNull { item ->
                                        trackFilenames[item.idAtSource]?.let { item.idAtSource to it }
                                    }.toMap(),
                            hiddenOnImport =
                                    items.mapNotNull { item ->
                                        item.idAtSource.takeIf { it in hiddenTrackIds }
                                    }.toSet(),
                    ),
            )
        }

        // Taken from the registry filled in the loop, so it covers only the companions seen in
        // this run.
        pendingChanges = metadataFolders.entries()
        // expectedLists tells the consumer how many Bundle updates follow before Success.
        emit(SyncUpdate.Progress("Read ${snapshots.size} lists", expectedLists = snapshots.size))
        snapshots.forEach { emit(SyncUpdate.Bundle(it)) }
        // folders and libraryFolders are the values the last full sync left in the fields; a
        // filtered sync does not recompute them.
        emit(SyncUpdate.Success(emptyList(), folders, libraryFolders, pendingChanges))
    }

    /**
     * With no tag, applyChange decides between playlist and my tag from the known playlist ids
     * alone.
     */
    override suspend fun applyOpsForId(
        id: String,
        change: SyncChange,
        snapshot: TagSnapshot?,
    ): String? = applyChange(id, change, snapshot, tag = null)

    override suspend fun applyOpsForTag(
        tag: Tag,
        change: SyncChange,
        snapshot: TagSnapshot?,
    ): String? {
        // Validation runs before any connection or backup, so a rejected change touches nothing.
        TagSyncValidator.validateTagOperation(tag, change)
        return applyChange(tag.id, change, snapshot, tag)
    }

    /**
     * Only a Modification can be empty; create, delete, rename and any other change always count
     * as having work.
     */
    private fun hasChanges(change: SyncChange): Boolean =
        when (change) {
            is SyncChange.Modification -> change.adds.isNotEmpty() || change.removes.isNotEmpty() || change.moves.isNotEmpty()
            else -> true
        }

    /** Looks up the latest backup once; skipped while ready and the last sync is younger than [cacheTtl]. */
    private suspend fun syncIfDue() {
        // Takes one backup before the first write of this instance; once it succeeds, later writes
        // skip it.
        if (initialized) return

        val here = availability.ready.value
        val nowTime = clock.now()
        val last = lastSyncTime
        if (here && last != null && nowTime - last < SyncDefaults.cacheTtl) {
            initialized = true
            return
        }

        // With no backup store this returns before setting initialized, so every later call
        // tries the lookup again.
        val repository = backups ?: return
        val path = preferences.rekordboxDbPath()
        // A null backup returns before initialized is set, so the next write tries again.
        val latestBackup = repository.createBackup(path) ?: return

        SyncLogger.get().log("RekordboxSyncProcessor") { describeBackup(latestBackup) }
        initialized = true
        // The time is kept only when Rekordbox was ready; otherwise it is reset to null.
        lastSyncTime = if (here) nowTime else null
    }

    /** Ids of the rekordbox playlists, loaded once and extended as playlists are created. */
    private var playlistIds: MutableSet<String>? = null

    private class ResolvedTagId(
        val id: String,
        val alreadyThere: Boolean,
    )

    /**
     * Applies one tag change to the rekordbox database.
     * Returns the id of the created playlist or tag for a creation, otherwise null.
     */
    private suspend fun applyChange(
        tagId: String,
        change: SyncChange,
        snapshot: TagSnapshot?,
        tag: Tag?,
    ): String? {
        // The collection itself is never changed.
        if (tag?.platformListKind == PlatformListKinds.rekordboxCollection ||
            (tag == null && tagId == "Collection")
        ) {
            return null
        }
        /**
         * Loaded before connecting, so a missing source throws before the gateway is opened.
         */
        val source = loadSource()
        /**
         * Empty modifications skip the backup, and so does the Collection, which returned above.
         */
        if (hasChanges(change)) {
            syncIfDue()
        }
        try {
            gateway.connect()
            // Cue playlists are excluded, as in the sync paths; the set is cached and grows as
            // playlists are created, so later calls with no tag see new playlists as playlists.
            val knownPlaylistIds = playlistIds ?: gateway.loadTags()
                .filter { !RekordboxPathUtils.isCuePlaylist(it.name) }
                .map { it.id }
                .toMutableSet()
                .also { playlistIds = it }
            // Creates and empty modifications are not checked; every other change first compares
            // the cached list with the live one and throws ListChangedException if they differ.
            if (change !is SyncChange.Create && hasChanges(change)) {
                val wasPlaylist = resolvesToPlaylist(tag, tagId, knownPlaylistIds)
                verifyTagUpdate(tagId, wasPlaylist, change)
            }
            val added = when (change) {
                is SyncChange.Modification -> change.adds
                is SyncChange.Create -> change.adds
                else -> emptyList()
            }
            val removed = if (change is SyncChange.Modification) change.removes else emptyList()
            val moved = if (change is SyncChange.Modification) change.moves else emptyList()

            // Delete picks its target as follows: a tag of playlist kind, or no tag with an id
            // among the known playlists, deletes a playlist; a my-tag, or no tag with an unknown
            // id, deletes a tag; any other tag kind throws SyncArgumentException.
            if (change is SyncChange.Delete) {
                if (tag?.platformListKind != PlatformListKinds.rekordboxPlaylist &&
                    (tag != null || tagId !in knownPlaylistIds)
                ) {
                    if (tag?.platformListKind != PlatformListKinds.rekordboxMyTag && tag != null) {
                        throw SyncArgumentException(
                            "Unsupported Rekordbox delete kind " + tag.platformListKind.value
                        )
                    }
                    gateway.deleteTag(tagId)
                } else {
                    gateway.deletePlaylist(tagId)
                }
                return null
            }

            // Rename uses the same playlist-or-tag decision as delete.
            if (change is SyncChange.Rename) {
                if (tag?.platformListKind != PlatformListKinds.rekordboxPlaylist &&
                    (tag != null || tagId !in knownPlaylistIds)
                ) {
                    if (tag?.platformListKind != PlatformListKinds.rekordboxMyTag && tag != null) {
                        throw SyncArgumentException(
                            "Unsupported Rekordbox rename kind " + tag.platformListKind.value
                        )
                    }
                    gateway.renameTag(tagId, change.newName)
                } else {
                    gateway.renamePlaylist(tagId, change.newName)
                }
                // The cached name follows the rename, so the next rename check compares against
                // the new name instead of reporting drift.
                entriesById[tagId]?.let { cached ->
                    entriesById[tagId] = cached.copy(name = change.newName)
                }
                return null
            }

            var targetId = tagId
            if (change is SyncChange.Create) {
                // Without a passed tag the stored tag is loaded; if neither exists, or the gateway
                // returns no id, nothing is written and null is returned.
                val created = tag ?: trackRepository.getTag(tagId, source) ?: return null
                if (created.platformListKind == PlatformListKinds.rekordboxPlaylist) {
                    targetId = gateway.createPlaylist(created.name) ?: return null
                    // Recording the new id keeps the membership decision below and later calls
                    // treating it as a playlist.
                    knownPlaylistIds.add(targetId)
                } else {
                    if (created.platformListKind != PlatformListKinds.rekordboxMyTag) {
                        throw SyncArgumentException(
                            "Unsupported Rekordbox creation kind " + created.platformListKind.value
                        )
                    }
                    targetId = gateway.createTag(created.name) ?: return null
                }
            }

            val kind = tag?.platformListKind
            // A playlist or my-tag kind decides directly; any other non-null kind throws; with no
            // tag, membership in the known playlist ids decides.
            val isPlaylist = if (kind == PlatformListKinds.rekordboxPlaylist) {
                true
            } else if (kind == PlatformListKinds.rekordboxMyTag) {
                false
            } else {
                if (kind != null) {
                    throw SyncArgumentException(
                        "Unsupported Rekordbox membership kind " + kind.value
                    )
                }
                targetId in knownPlaylistIds
            }

            // Each playlist removal carries the occurrence looked up in the snapshot; removals run
            // highest base index first.
            for (removal in removed.sortedWith(OptionalIndexComparator())) {
                // Occurrence numbers come from the snapshot, not the live list, so removal order
                // matters: in [a, b, a], removing occurrence 1 before occurrence 0 keeps the
                // second lookup valid.
                if (isPlaylist) {
                    // A null occurrence is passed when the track occurs once or the snapshot
                    // cannot pin the occurrence down.
                    gateway.removeFromPlaylist(removal.idAtSource, targetId, occurrenceIndex(snapshot, removal))
                } else {
                    gateway.removeFromTag(removal.idAtSource, targetId)
                }
            }
            for (addition in added) {
                if (isPlaylist) {
                    // Adds are appended by the gateway; their final places come from the reorder
                    // below.
                    gateway.addToPlaylist(addition.idAtSource, targetId)
                } else {
                    gateway.addToTag(addition.idAtSource, targetId)
                }
            }
            // Reorders when there are moves, or adds with a snapshot; moves without a snapshot
            // write no reorder because mergeSnapshotItems then returns null.
            if (isPlaylist && (moved.isNotEmpty() || added.isNotEmpty() && snapshot != null)) {
                val order = mergeSnapshotItems(snapshot, removed, moved, added)
                if (order != null) {
                    // The new order is the snapshot after this change's removes, moves and adds,
                    // computed without reading the live list.
                    gateway.reorderPlaylist(targetId, order)
                }
            }

            // The cache is refreshed from the live list after writing, so the next drift check
            // starts from this change's result; a newly created list has no cache entry and is
            // skipped.
            entriesById[targetId]?.let { cached ->
                entriesById[targetId] = cached.copy(trackIds = listItemsSorted(targetId, isPlaylist))
            }
            // Only creations return an id, the id Rekordbox gave the new list.
            return if (change is SyncChange.Create) targetId else null
        } catch (e: ListChangedException) {
            SyncLogger.get().warn("RekordboxSyncProcessor") { describeDeferredWrite(tagId, e) }
            throw e
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            // Any other failure is logged and rethrown, so the caller does not treat the list as
            // synced.
            SyncLogger.get().error("RekordboxSyncProcessor", e) { describeApplyFailure(tagId, e) }
            throw e
        } finally {
            // Runs on success, drift and failure alike, including the early returns in the create
            // branch.
            gateway.disconnect()
        }
    }

    /**
     * A tag of playlist kind is a playlist; with no tag, the id decides against the known
     * playlist ids.
     */
    private fun resolvesToPlaylist(tag: Tag?, tagId: String, knownPlaylistIds: Set<String>): Boolean =
        if (tag != null) tag.platformListKind == PlatformListKinds.rekordboxPlaylist
        else tagId in knownPlaylistIds

    private var lastSyncAt: Instant? = null

    /**
     * Uses one connection for all ids; ids that do not resolve are left out, and the map keeps
     * input order.
     */
    suspend fun resolveRekordboxIds(trackIds: List<Long>): Map<Long, String> {
        // An empty input returns before connecting.
        if (trackIds.isEmpty()) {
            return emptyMap()
        }
        val result = LinkedHashMap<Long, String>()
        try {
            gateway.connect()
            for (id in trackIds) {
                val rekordboxId = resolveRekordboxId(id) ?: continue
                result[id] = rekordboxId
            }
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            // A failure part-way is logged, not thrown, and the ids resolved before it are still
            // returned.
            SyncLogger.get().error("RekordboxSyncProcessor", e) { describeMaterializeFailure(e) }
        } finally {
            gateway.disconnect()
        }
        return result
    }

    /**
     * Answers which unlinked tracks the resolver could place in Rekordbox, without writing
     * anything; ids with no stored track are skipped.
     */
    private suspend fun findMatchableTrackIds(trackIds: List<Long>): Set<Long> {
        if (trackIds.isEmpty()) {
            return emptySet()
        }
        val result = LinkedHashSet<Long>()
        for (id in trackIds) {
            val track: EntangledTrack = trackRepository.getTrackById(id) ?: continue
            // Only tracks not yet linked to Rekordbox are checked for a match there.
            if (track.sources.none { it.source is Source.Rekordbox }) {
                if (trackResolver.resolve(track) != null) {
                    result.add(id)
                }
            }
        }
        return result
    }

    private var instant: Instant? = null

    private val supportedSourceTypes: Set<SourceType> get() = supportedTypes()

    /**
     * Returns the Rekordbox id of an app track, creating the Rekordbox track when the resolver
     * finds a plan. Either way the track is put in the Collection tag.
     */
    private suspend fun resolveRekordboxId(trackId: Long): String? {
        val track = trackRepository.getTrackById(trackId) ?: return null
        val existing = track.sources.find { it.source is Source.Rekordbox }
        if (existing != null) {
            // A linked source with a blank id yields null and no Collection tag.
            val id = existing.idAtSource.ifBlank { null } ?: return null
            attachCollectionTag(trackId, id)
            return id
        }
        val plan = trackResolver.resolve(track) ?: return null
        val source = loadSource()
        val insert = plan.toContentInsert(track)
        // The track is written to the database first; a null id from the gateway ends the call
        // before anything is attached in the app.
        val id = gateway.writeTrack(insert) ?: return null
        // The new Rekordbox instance and the plan's companion sources are attached together in one
        // call.
        val allInstances = listOf(TrackSource(source, id)) + plan.companionSources
        val result = trackRepository.attachPlatformInstancesToTrack(trackId, allInstances)
        // A failed attach returns null, and the Collection tag is not added.
        if (result is Either.Left) return null
        attachCollectionTag(trackId, id)
        // Only file-backed plans extend the trackIds set built by the full sync.
        if (plan.isFileBacked) trackIds = (trackIds ?: emptySet()) + id
        return id
    }

    /**
     * Puts one track in the same Collection tag that a full sync builds; blank ids are skipped,
     * and a repository failure is only logged.
     */
    private suspend fun attachCollectionTag(trackId: Long, idAtSource: String) {
        if (idAtSource.isBlank()) return
        val source = loadSource()
        val tag = Tag(
            source = TagSource.Active(source, "Collection"),
            name = "Collection",
            type = TagType.Collection,
            null,
            platformListKind = PlatformListKinds.rekordboxCollection,
        )
        val request = TrackAddToTagRequest(
            trackId = trackId,
            trackIdAtSource = idAtSource,
        )
        val result = trackRepository.addTagToTracks(listOf(request), tag)
        if (result is Either.Left) {
            SyncLogger.instance().log("RekordboxSyncProcessor") { "attachCollectionTag: failed to add Collection tag to track $trackId ($idAtSource)" }
        }
    }

    /**
     * Fills entriesById with live members: the first list is read as playlists in database order,
     * the second as tags with sorted ids. An id in both ends up with the tag entry, because the
     * second loop runs last.
     */
    private suspend fun syncTagEntries(
        changedTags: List<RekordboxTag>,
        allActiveTags: List<RekordboxTag>
    ) {
        for (tag in changedTags) {
            entriesById[tag.id] = CachedEntry(tag.name, listItemsSorted(tag.id, isPlaylist = true))
        }
        for (tag in allActiveTags) {
            entriesById[tag.id] = CachedEntry(tag.name, listItemsSorted(tag.id, isPlaylist = false))
        }
    }

    private fun shouldKeepTag(
            tag: Tag?,
            path: String,
            keptPlaylistIds: Set<String>
    ): Boolean {
        val kind = tag?.platformListKind
        return when {
            kind == PlatformListKinds.rekordboxPlaylist -> true
            kind == PlatformListKinds.rekordboxMyTag -> false
            else -> path in keptPlaylistIds
        }
    }

    /**
     * Playlist order is significant and kept; tag ids are sorted so drift checks ignore order,
     * e.g. live [c, a] and cached [a, c] count as equal.
     */
    private suspend fun listItemsSorted(id: String, isPlaylist: Boolean): List<String> =
        if (isPlaylist) gateway.loadPlaylistTrackIds(id) else gateway.loadTagTrackIds(id).sorted()

    /**
     * Throws ListChangedException when the live list no longer matches the cache. A list never
     * read by this instance has no entry and passes unchecked.
     */
    private suspend fun verifyTagUpdate(id: String, isPlaylist: Boolean, change: SyncChange) {
        val cached = entriesById[id] ?: return
        val drifted = when (change) {
            is SyncChange.Rename -> {
                // A rename compares only the name; a list no longer present yields a null name,
                // which counts as drift.
                val current = if (isPlaylist) gateway.loadTags() else gateway.loadMyTags()
                current.firstOrNull { it.id == id }?.name != cached.name
            }

            else -> listItemsSorted(id, isPlaylist) != cached.trackIds
        }
        // Example: cached members [a, b] and live [a, b, c] differ, so the write is refused with
        // the cached name.
        if (drifted) throw ListChangedException(cached.name)
    }

    /**
     * Finds which occurrence of a repeated track a removal targets, by counting equal ids before
     * its base index in the snapshot.
     */
    private fun occurrenceIndex(
            snapshot: TagSnapshot?,
            change: PlaylistItemChange.Remove
    ): Int? {
        snapshot ?: return null
        val items = snapshot.items ?: return null
        // Null when the track occurs fewer than twice, when there is no base index, or when the
        // base index does not point at that track.
        if (items.count { it.idAtSource == change.idAtSource } < 2) return null
        val base = change.baseIndex ?: return null
        if (items.getOrNull(base)?.idAtSource != change.idAtSource) return null
        // Example: items [x, y, x, z] and a removal of x at base 2 give occurrence 1, because one
        // x comes before index 2.
        return (0 until base).count { items[it].idAtSource == change.idAtSource }
    }

    // Applies removes, then moves, then adds onto the snapshot's item order.
    private fun mergeSnapshotItems(
            snapshot: TagSnapshot?,
            removes: List<PlaylistItemChange.Remove>,
            moves: List<PlaylistItemChange.Move>,
            adds: List<PlaylistItemChange.Add>
    ): List<String>? {
        snapshot ?: return null
        val items = snapshot.items
        // Removals mark snapshot slots dead instead of deleting them, so base indexes of later
        // removals still point at the right slots.
        val dead = BooleanArray(items.size)
        for (remove in removes) {
            val base = remove.baseIndex
            // The base index wins when it holds the same id and is still live; otherwise the first
            // live occurrence is taken, and a removal with no live match is ignored.
            val idx = when {
                base != null && items.getOrNull(base)?.idAtSource == remove.idAtSource &&
                        !dead[base] -> base
                else -> items.indices.firstOrNull {
                    !dead[it] && items[it].idAtSource == remove.idAtSource
                }
            }
            if (idx != null) dead[idx] = true
        }
        val merged: MutableList<String> =
                items.indices.filter { !dead[it] }.map { items[it].idAtSource }.toMutableList()
        for (move in moves) {
            // A move naming an occurrence that does not exist is skipped.
            val idx = merged.withIndex()
                .filter { it.value == move.idAtSource }
                .getOrNull(move.idOccurrence)
                ?.index ?: continue
            val ref = merged.removeAt(idx)
            // The anchor is looked up after the moved id is taken out; a missing anchor puts it at
            // the end.
            val target = indexOfOccurrence(
                move.beforeIdAtSource, move.beforeIdOccurrence, merged
                                          )
            merged.add(target, ref)
        }
        // Slots that survived removes and moves are marked as already there.
        val entries: MutableList<Entry> = merged.map { Entry(it, true) }.toMutableList()
        for (add in adds) {
            // Adds anchor only on pre-existing slots: with [a, b], adding c before b and then d
            // before b gives [a, c, b] and then [a, c, d, b], so adds sharing an anchor keep their
            // order.
            val target = findTagIndex(
                add.beforeIdAtSource, add.beforeIdOccurrence, entries
                                     )
            entries.add(target, Entry(add.idAtSource, false))
        }
        return entries.map { it.id }
    }

    /**
     * Index of the occ-th appearance of id, counting from zero; a null id, or fewer appearances,
     * gives items.size, meaning the end.
     */
    private fun indexOfOccurrence(id: String?, occ: Int, items: List<String>): Int {
        id ?: return items.size
        var seen = 0
        for (i in items.indices) {
            if (items[i] != id) continue
            if (seen == occ) return i
            seen++
        }
        return items.size
    }

    /**
     * Same as indexOfOccurrence, but counts only slots that were already there before this
     * change's adds.
     */
    private fun findTagIndex(id: String?, occ: Int, items: List<Entry>): Int {
        id ?: return items.size
        var seen = 0
        for (i in items.indices) {
            val entry = items[i]
            if (!entry.alreadyThere || entry.id != id) continue
            if (seen == occ) return i
            seen++
        }
        return items.size
    }

    // Joins whitespace-separated date, time and offset into an ISO-8601 string.
    private fun parseDateTime(date: String?): Instant? {
        if (date.isNullOrBlank()) return null
        return try {
            val parts = date.trim().split(Regex("\\s+"))
            // Fewer than three parts, or a string Instant.parse rejects, gives null.
            if (parts.size >= 3) Instant.parse("${parts[0]}T${parts[1]}${parts[2]}")
            else null
        } catch (e: Exception) {
            null
        }
    }


    private val sourceEnabled: MutableMap<SourceType, Boolean> = mutableMapOf()

    // Adds the Rekordbox colours the track repository does not know yet.
    private suspend fun syncTrackColors() {
        // The first emission of the colour flow stands for the current colours; only Rekordbox
        // colours not equal to one of them are upserted.
        val existingColors = trackRepository.observeTrackColors().first().toSet()
        val rekordboxColors = gateway.loadColors().map { color ->
            TrackColor(id = color.id, name = color.name)
        }
        rekordboxColors
            .filter { color -> color !in existingColors }
            .forEach { color -> trackRepository.upsertTrackColor(color) }
    }

    // These pass through to the [SyncBackend] defaults.
    override fun supports(sourceType: SourceType): Boolean = super.supports(sourceType)

    override fun observeFiltered(identifiers: Set<String>): Flow<SyncUpdate> =
        super.observeFiltered(identifiers)

    override suspend fun loadIdentifiers(): Set<String> =
        super.loadIdentifiers()

    override suspend fun loadTagSnapshot(trackIdAtSource: String): TagSnapshot? =
        super.loadTagSnapshot(trackIdAtSource)

    override suspend fun loadTagLabels(tagIds: List<Long>): Map<Long, String> =
        super.loadTagLabels(tagIds)

    override suspend fun resolveIdentifiers(identifiers: Collection<String>): Set<String> =
        super.resolveIdentifiers(identifiers)

    override suspend fun filterIdentifiers(identifiers: Set<String>): Set<String> =
        super.filterIdentifiers(identifiers)

    override suspend fun checkReach(tracks: List<Long>): Map<Long, CrossSourceReach> =
        super.checkReach(tracks)

    override suspend fun runSyncBlock(block: suspend () -> Unit) = super.runSyncBlock(block)

    override fun syncSession(): TrackKeyLookup? = super.syncSession()

    override suspend fun forgetIdentifiers(removed: Set<String>?) {
        super.forgetIdentifiers(removed)
    }

    private data class ListAtFetch(
        val name: String,
        val trackIds: List<String>,
    )


    companion object {
        /** Zero loads every track; a positive value caps the load. */
        private const val TRACK_LOAD_LIMIT = 0
        /**
         * Matches paths that parse as a streaming URI whose platform is SoundCloud; a null or
         * unparseable path does not match.
         */
        private fun isSoundcloudTrackId(path: String?): Boolean = isSoundCloudSource(path)
        /**
         * The file rule accepts only local file paths, the same test the full sync applies when it
         * gathers trackIds.
         */
        private fun isFileTrackId(path: String): Boolean = isRekordboxPath(path)
        private fun isSoundCloudSource(path: String?): Boolean =
            RekordboxStreamingUri.parse(path)?.platform ==
                StreamingPlatform.SoundCloud
        private fun isRekordboxPath(path: String): Boolean =
            RekordboxPathUtils.isLocalFilePath(path)
        // Log messages.
        private fun describeInconsistentTag(tag: RekordboxTag, existingName: String): String =
            "Tag ID ${tag.id} has inconsistent name: '${tag.name}' vs expected '$existingName'"
        private fun describeBackup(backup: RekordboxBackup) =
            "Backed up Rekordbox library before sync writes: ${backup.fullPath}"
        private fun describeDeferredWrite(uuid: String, e: ListChangedException) =
            "Deferred Rekordbox write for tagIdAtSource=$uuid: ${e.message}"
        private fun describeApplyFailure(uuid: String, e: Exception) =
            "Failed to apply Rekordbox ops for tagIdAtSource=$uuid: ${e.message}"
        private fun describeMaterializeFailure(e: Exception) =
            "Failed to materialize cross-source tracks: ${e.message}"
        private fun describeAddFailure(cloudTrackId: Long, trackIdAtSource: String) =
            "Failed to add materialized track $cloudTrackId (rb=$trackIdAtSource) to Collection"
    }
}
