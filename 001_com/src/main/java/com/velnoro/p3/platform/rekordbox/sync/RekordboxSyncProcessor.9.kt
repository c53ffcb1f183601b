package com.velnoro.p3.platform.rekordbox.sync

import arrow.core.Either
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.platform.rekordbox.RekordboxTrackResolver
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import kotlin.time.Clock
import kotlin.time.Instant

class RekordboxSyncProcessor : SyncBackend {

    private val database: RekordboxGateway

    private val trackRepository: TrackRepository

    private val preferences: PreferencesRepository

    private val rekordboxApi: RekordboxSourceChecker

    private val tagMapper: RekordboxAvailability?

    private val rekordboxTrackRepository: RekordboxTrackRepository

    private val clock: Clock

    private var instant: Instant? = null

    private val supportedSourceTypes: Set<SourceType>

    private val sourceResolver: SourceResolver2

    // Rekordbox ids of file-backed tracks written by resolveRekordboxId.
    private var trackIds: Set<String>? = null

    private var entriesById: MutableMap<String, CachedEntry> = mutableMapOf()

    private val collectionReader: RekordboxTrackResolver

    private class Entry(val id: String, val alreadyThere: Boolean)

    /**
     * Returns null when the local track is missing, the stored Rekordbox id is blank, no plan
     * resolves, writeTrack yields no id, or attaching instances fails.
     */
    private suspend fun resolveRekordboxId(trackId: Long): String? {
        val track = trackRepository.getTrackById(trackId) ?: return null
        val existing = track.sources.find { it.source is Source.Rekordbox }
        if (existing != null) {
            // A blank stored id counts as unresolved and returns null without writing a new
            // Rekordbox track.
            val id = existing.idAtSource.ifBlank { null } ?: return null
            attachCollectionTag(trackId, id)
            return id
        }
        val plan = collectionReader.resolve(track) ?: return null
        val source = loadSource()
        val insert = plan.toContentInsert(track)
        val id = database.writeTrack(insert) ?: return null
        /**
         * The freshly written Rekordbox instance comes first, followed by the plan's companion
         * sources.
         */
        val allInstances = listOf(TrackSource(source, id)) + plan.companionSources
        val result = trackRepository.attachPlatformInstancesToTrackWithDefaults(trackId, allInstances)
        if (result is Either.Left) return null
        attachCollectionTag(trackId, id)
        /**
         * Only file-backed plans are recorded. A null set starts empty, and a repeated id is kept
         * once.
         */
        if (plan.isFileBacked) trackIds = (trackIds ?: emptySet()) + id
        return id
    }

    /**
     * Adds the track to the Rekordbox "Collection" tag. A failure is only logged, so callers still
     * get the id.
     */
    private suspend fun attachCollectionTag(trackId: Long, idAtSource: String) {
        // A blank id is skipped before any source lookup or repository call.
        if (idAtSource.isBlank()) return
        val source = loadSource()
        val tag = Tag(
            source = TagSource.Active(source, "Collection"),
            name = "Collection",
            tagType = TagType.Collection,
            null,
            platformKind = PlatformListKinds.rekordboxCollection,
        )
        val request = TrackAddToTagRequest(
            localTrackId = trackId,
            idAtSource = idAtSource,
        )
        val result = trackRepository.addTagToTracksWithDefaults(listOf(request), tag)
        if (result is Either.Left) {
            SyncLogger.instance().log("RekordboxSyncProcessor") { "attachCollectionTag: failed to add Collection tag to track $trackId ($idAtSource)" }
        }
    }

    private suspend fun syncTagEntries(
        changedTags: List<RekordboxTag>,
        allActiveTags: List<RekordboxTag>
    ) {
        // Changed tags are cached with isPlaylist = true.
        for (tag in changedTags) {
            entriesById[tag.id] = CachedEntry(tag.name, listItemsSorted(tag.id, isPlaylist = true))
        }
        // This loop runs second, so a tag in both lists keeps the isPlaylist = false entry.
        for (tag in allActiveTags) {
            entriesById[tag.id] = CachedEntry(tag.name, listItemsSorted(tag.id, isPlaylist = false))
        }
    }

}
