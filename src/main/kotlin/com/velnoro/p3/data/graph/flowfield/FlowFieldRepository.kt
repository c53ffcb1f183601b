/*
 * Exposes two read-only streams built from DAO flows: id-and-membership snapshots for the domain,
 * and titles, artists, covers and list names for the renderer. Each public method asks
 * migrationAware to choose between the legacy and the current set of combined DAO flows, based on
 * readMode. The combined rows are then passed to buildSnapshot or buildRendererData. Upstream work
 * runs on Dispatchers.Default, and distinctUntilChanged drops any value equal to the one before
 * it.
 */
package com.velnoro.p3.data.graph.flowfield

import com.velnoro.layout.domain.graph.flowfield.FlowFieldListKind
import com.velnoro.layout.domain.graph.flowfield.FlowFieldListPresentation
import com.velnoro.layout.domain.graph.flowfield.FlowFieldRendererData
import com.velnoro.layout.domain.graph.flowfield.FlowFieldSignature
import com.velnoro.layout.domain.graph.flowfield.FlowFieldSnapshot
import com.velnoro.layout.domain.graph.flowfield.FlowFieldSnapshotList
import com.velnoro.layout.domain.graph.flowfield.FlowFieldSnapshotTrack
import com.velnoro.layout.domain.graph.flowfield.FlowFieldTrackPresentation
import com.velnoro.p3.data.room.daos.FlowFieldArtistRow
import com.velnoro.p3.data.room.daos.FlowFieldCoverCandidateRow
import com.velnoro.p3.data.room.daos.FlowFieldListPresentationRow
import com.velnoro.p3.data.room.daos.FlowFieldListRow
import com.velnoro.p3.data.room.daos.FlowFieldMembershipRow
import com.velnoro.p3.data.room.daos.FlowFieldProjectionDao
import com.velnoro.p3.data.room.daos.FlowFieldTrackIdRow
import com.velnoro.p3.data.room.daos.FlowFieldTrackPresentationRow
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.migration.migrationAware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * Read-only flow-field data boundary.
 *
 * Two outputs for two distinct consumers:
 *
 * 1. [observeSnapshots] — the neutral domain snapshot (ids + membership only).
 * 2. [observeRendererData] — presentation-only data (titles, artist names,
 *    cover URLs, list names) exposed as [FlowFieldRendererData].
 *
 * The legacy or merged source is picked through the [migrationAware] helper.
 */
class FlowFieldRepository(
    private val projectionDao: FlowFieldProjectionDao,
    private val readMode: StateFlow<ReadMode>,
) : FlowFieldSnapshotSource, FlowFieldRendererDataSource {

    /**
     * The neutral domain snapshot; each emitted snapshot carries a
     * [FlowFieldSignature] derived from its tracks and lists.
     */
    override fun observeSnapshots(): Flow<FlowFieldSnapshot> = migrationAware(
        mode = readMode,
        legacy = { legacySnapshotFlow() },
        current = { snapshotFlow() },
    ).distinctUntilChanged().flowOn(Dispatchers.Default)

    /** Presentation-only data for the renderer. */
    override fun observeRendererData(): Flow<FlowFieldRendererData> = migrationAware(
        mode = readMode,
        legacy = { legacyRendererDataFlow() },
        current = { rendererDataFlow() },
    ).distinctUntilChanged().flowOn(Dispatchers.Default)

    // -------- Snapshot construction ---------------------------------------

    private fun buildSnapshot(
        trackIds: List<FlowFieldTrackIdRow>,
        listRows: List<FlowFieldListRow>,
        membershipRows: List<FlowFieldMembershipRow>,
    ): FlowFieldSnapshot {
        // Track ids are turned into strings and keep the order in which the DAO returns the rows.
        val tracks = trackIds.map { row ->
            FlowFieldSnapshotTrack(id = row.trackId.toString())
        }
        // Membership rows are grouped by the same tagKey used as the list id. Membership rows
        // whose key matches no list row are never read.
        val membershipByListKey = membershipRows.groupBy { it.tagKey() }
        // Each list row gives exactly one snapshot list. A list with no membership rows gets an
        // empty trackIds through orEmpty.
        val lists = listRows.map { row ->
            val listKey = row.tagKey()
            // The trackIds are sorted as strings, so their order does not depend on the order of
            // the membership rows. For example, track ids 9 and 10 come out as "10", "9".
            FlowFieldSnapshotList(
                id = listKey,
                kind = row.kind(),
                trackIds = membershipByListKey[listKey].orEmpty()
                    .map { it.trackId.toString() }
                    .sorted(),
            )
        }
        // The signature is computed from the same tracks and lists values that the snapshot
        // carries, so both always describe the same data.
        val signature = FlowFieldSignature.geometryHash(tracks, lists)
        // The revision keeps its default value.
        return FlowFieldSnapshot(
            geometryHash = signature,
            tracks = tracks,
            lists = lists,
        )
    }

    // -------- Renderer data construction ----------------------------------

    private fun buildRendererData(
        trackPresentation: List<FlowFieldTrackPresentationRow>,
        artists: List<FlowFieldArtistRow>,
        listPresentation: List<FlowFieldListPresentationRow>,
        memberships: List<FlowFieldMembershipRow>,
        coverCandidates: List<FlowFieldCoverCandidateRow>,
    ): FlowFieldRendererData {
        // Each groupBy keeps the order in which rows were met, so a track's artist names follow
        // the DAO row order.
        val artistsByTrack = artists.groupBy(FlowFieldArtistRow::trackId)
        // Cover candidates are grouped by track, so each track's resolveCoverUrl call receives
        // only its own rows.
        val coversByTrack = coverCandidates.groupBy(FlowFieldCoverCandidateRow::trackId)
        // Membership rows are grouped per track here, which is the reverse of buildSnapshot, where
        // they are grouped per list.
        val membershipsByTrack = memberships.groupBy(FlowFieldMembershipRow::trackId)
        // Pre-sort each track's membership keys once so the inner map does
        // O(1) lookups instead of re-sorting per track.
        val membershipKeysByTrack = membershipsByTrack.mapValues { (_, rows) ->
            rows.map { it.tagKey() }.sorted()
        }
        // One presentation is built per track presentation row. A track with no artists, covers or
        // memberships gets empty lists, and resolveCoverUrl is then called with an empty candidate
        // list.
        val tracks = trackPresentation.map { row ->
            FlowFieldTrackPresentation(
                id = row.trackId.toString(),
                title = row.title,
                artists = artistsByTrack[row.trackId].orEmpty().map(FlowFieldArtistRow::artistName),
                artwork = row.resolveCoverUrl(coversByTrack[row.trackId].orEmpty()),
                listIds = membershipKeysByTrack[row.trackId].orEmpty(),
            )
        }
        // List ids use the same tagKey as the listIds on each track, so the renderer can match
        // tracks to list names.
        val lists = listPresentation.map { row ->
            FlowFieldListPresentation(
                id = row.tagKey(),
                name = row.name,
            )
        }
        // Tracks and lists are returned without any cross-check, so a listId may name a list that
        // has no presentation row.
        return FlowFieldRendererData(tracks = tracks, lists = lists)
    }

    // -------- Combine flows per path --------------------------------------

    private fun legacySnapshotFlow(): Flow<FlowFieldSnapshot> = combine(
        projectionDao.observeTrackIds(),
        projectionDao.observeLegacyCurationLists(),
        projectionDao.observeLegacyCurationMemberships(),
    ) { trackIds, lists, memberships -> buildSnapshot(trackIds, lists, memberships) }

    /**
     * This shares observeTrackIds with the legacy path. The two paths differ only in their list
     * and membership sources.
     */
    private fun snapshotFlow(): Flow<FlowFieldSnapshot> = combine(
        projectionDao.observeTrackIds(),
        projectionDao.observeCurationLists(),
        projectionDao.observeCurationMemberships(),
    ) { trackIds, lists, memberships -> buildSnapshot(trackIds, lists, memberships) }

    /**
     * combine emits nothing until all five DAO flows have emitted. After that, it rebuilds all
     * renderer data whenever any one of them changes.
     */
    private fun legacyRendererDataFlow(): Flow<FlowFieldRendererData> = combine(
        projectionDao.observeTrackPresentation(),
        projectionDao.observeArtists(),
        projectionDao.observeLegacyListPresentation(),
        projectionDao.observeLegacyCurationMemberships(),
        projectionDao.observeLegacyTrackCoverCandidates(),
    ) { present, artists, lists, members, covers ->
        buildRendererData(present, artists, lists, members, covers)
    }

    /**
     * This uses the same builder as the legacy path, but reads the current list, membership and
     * cover sources.
     */
    private fun rendererDataFlow(): Flow<FlowFieldRendererData> = combine(
        projectionDao.observeTrackPresentation(),
        projectionDao.observeArtists(),
        projectionDao.observeListPresentation(),
        projectionDao.observeCurationMemberships(),
        projectionDao.observeTrackCoverCandidates(),
    ) { present, artists, lists, members, covers ->
        buildRendererData(present, artists, lists, members, covers)
    }
}
