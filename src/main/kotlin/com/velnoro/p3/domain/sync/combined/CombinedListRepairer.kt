/*
 * Finds tracks that dropped out of every list in a linked group while a base snapshot of a
 * non-Tangle member still held them, and puts them back on request. repairLists groups all tags by
 * link group and has findSuspects compare each member's base snapshot with the current snapshots
 * of the whole group. It then keeps only suspects whose IDs on the refusing sources are in the key
 * store or confirmed by a backend. restoreTracks takes a reported track and asks the review
 * coordinator to revert a Tangle-side removal on each list that kept it.
 */
package com.velnoro.p3.domain.sync.combined

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SourceKeyStore
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.TrackIdResolver.resolveTrackId
import com.velnoro.domain.sync.review.ReviewState
import com.velnoro.domain.sync.review.SyncChangeKey
import com.velnoro.domain.sync.review.SyncChangeKind
import com.velnoro.domain.sync.review.SyncChangeSide
import com.velnoro.domain.sync.review.SyncReviewCoordinator
import com.velnoro.p3.logging.Logger
import kotlinx.coroutines.CancellationException

/**
 * repairers is searched in order, and the first backend whose supportedTypes contains a type
 * checks that type's IDs; keptLookup supplies the IDs already known per type, which never reach a
 * backend.
 */
class CombinedListRepairer(
  private val trackRepository: TrackRepository,
  private val baseSnapshots: TagSnapshotStore,
  private val tagSnapshots: TagSnapshotBuilder,
  private val keptLookup: SourceKeyStore,
  private val repairers: List<SyncBackend>,
  private val changeReviewer: SyncReviewCoordinator,
  private val logger: Logger,
) {
  /**
   * Finds tracks of combined lists that a base snapshot still had but that no list of the group
   * holds any more, and whose copies on the other sources are confirmed to exist.
   */
  suspend fun repairLists(): CombinedListRepairReport {
    // A failed tag load returns the same empty report as finding nothing, with no source marked
    // unchecked.
    val tags = when (val either = trackRepository.getAllTags()) {
      is Either.Right -> either.value
      is Either.Left -> return CombinedListRepairReport(emptyList(), emptySet())
    }
    val byLink = CombinedListSyncer.groupByLinkGroup(tags)
    val lostByGroup = mutableListOf<Suspect>()

    for ((linkGroupId, groupTags) in byLink) {
      lostByGroup.addAll(findSuspects(linkGroupId, groupTags))
    }
    // Returning here skips every key-store lookup and backend call when no group produced a
    // suspect.
    if (lostByGroup.isEmpty()) {
      return CombinedListRepairReport(emptyList(), emptySet())
    }
    // All source IDs of the suspects' copies, per source type.
    val copiesByType = mutableMapOf<SourceType, MutableSet<String>>()
    for (suspect in lostByGroup) {
      for ((source, missingIds) in suspect.copiesWhereMissing) {
        copiesByType.getOrPut(source) { mutableSetOf() }.addAll(missingIds)
      }
    }

    // Known IDs plus those a backend confirmed; a failed check counts as nothing confirmed.
    val uncheckedSources = mutableSetOf<SourceType>()
    // Example: suspects need IDs {a,b,c} on type X and the store knows {a}, so only {b,c} go to
    // the backend; if it returns {b}, a suspect needing c is dropped below.
    val fullyVerified = copiesByType.mapValues { (type, ids) ->
      val known = keptLookup.getSourceKeys(type)
      val unknown = ids - known
      val backend = repairers.firstOrNull { type in it.supportedTypes() }
      val confirmed = if (unknown.isNotEmpty() && backend != null) {
        try {
          backend.filterIdentifiers(unknown)
        } catch (e: Exception) {
          // Cancellation is rethrown so it is not swallowed as a failed check.
          if (e is CancellationException) throw e
          logger.warn(TAG) { describeCheckFailure(unknown, type, e) }
          // Marking the type unchecked lets callers tell a failed check apart from IDs the backend
          // did not confirm.
          uncheckedSources.add(type)
          emptySet()
        }
      } else {
        // With no unknown IDs or no backend for the type, only store keys count, so unknown IDs on
        // an unsupported type never verify.
        emptySet()
      }
      known + confirmed
    }

    val result = lostByGroup.mapNotNull { suspect ->
      val allPresent = suspect.copiesWhereMissing.all { (source, ids) ->
        ids.all { it in fullyVerified[source].orEmpty() }
      }
      // One unverified ID on any refusing source type drops the whole suspect.
      if (!allPresent) return@mapNotNull null
      LostCombinedTrack(
        linkGroupId = suspect.linkGroupId,
        listName = suspect.listName,
        trackId = suspect.trackId,
        title = suspect.title,
        artist = suspect.artist,
        keptBy = suspect.keptBy,
        refusedBy = suspect.copiesWhereMissing.keys,
      )
    }
    logger.info(TAG) { describeLostLists(result, lostByGroup) }
    return CombinedListRepairReport(result, uncheckedSources)
  }

  /**
   * Asks the review coordinator to put the track back for every list that kept it, stopping at the
   * first unavailable result.
   */
  suspend fun restoreTracks(track: LostCombinedTrack): ReviewState {
    var anySucceeded = false
    // Each kept list is keyed by its tag id and the ID the track had in that list's base; reverts
    // applied before an Unavailable result stay in place.
    for (kept in track.keptBy) {
      val result = changeReviewer.applyChange(
        kept.tag.source.source,
        SyncChangeKey(
          kept.tag.source.id,
          SyncChangeSide.Tangle,
          SyncChangeKind.Remove,
          kept.idAtSource,
        ),
      )
      when (result) {
        ReviewState.Reverted -> anySucceeded = true
        ReviewState.NothingToRevert -> {}
        is ReviewState.Unavailable -> return result
      }
    }
    logger.info(TAG) { describeRestore(track, anySucceeded) }
    // Reverted if at least one list reverted; NothingToRevert from every list, or an empty keptBy,
    // gives NothingToRevert.
    return if (anySucceeded) ReviewState.Reverted else ReviewState.NothingToRevert
  }

  /**
   * tangleTracks holds the tracks of the tag's current snapshot for every source, not only Tangle;
   * for Tangle tags base is null and baseTracks is empty because no base is fetched.
   */
  private class TagTrackSet(
    val tag: Tag,
    val base: TagSnapshot?,
    val tangleTracks: Set<Long>,
    val baseTracks: Map<Long, String>, // trackId → effectiveId at base
  )

  /**
   * copiesWhereMissing maps each source type of a list whose base lacked the track to the track's
   * non-blank IDs there, merged across lists of the same type.
   */
  private data class Suspect(
    val linkGroupId: Long,
    val listName: String,
    val trackId: Long,
    val title: String,
    val artist: String?,
    val keptBy: List<LostCombinedTrack.KeptBy>,
    val copiesWhereMissing: Map<SourceType, Set<String>>,
  )

  private suspend fun findSuspects(linkGroupId: Long, tags: List<Tag>): List<Suspect> {
    val sets = tags.map { tag ->
      val source = tag.source.source
      // A member with no current snapshot ends the whole group, since this return leaves
      // findSuspects with no suspects.
      val snap = tagSnapshots.getTagSnapshot(tag.source.id, source)?.snapshot ?: return emptyList()
      val base = if (source is Source.Tangle) null else baseSnapshots.fetchSnapshot(source, tag.source.id)
      val baseTracks = mutableMapOf<Long, String>()
      // When several base items resolve to the same track, getOrPut keeps the first item's
      // effectiveId.
      base?.items?.forEach { item ->
        resolveTrackId(trackRepository, source, item)?.let { trackId ->
          baseTracks.getOrPut(trackId) { item.effectiveId }
        }
      }
      val ids = snap.items.mapNotNullTo(mutableSetOf()) { resolveTrackId(trackRepository, source, it) }
      TagTrackSet(tag, base, ids, baseTracks)
    }

    // Tracks a base snapshot of a non-tangle list had that no current list of the group holds.
    val tangleTracks = sets.flatMapTo(mutableSetOf()) { it.tangleTracks }
    val nonTangle = sets.filter { it.tag.source.source !is Source.Tangle }
    val baseTrackIds = nonTangle.flatMapTo(mutableSetOf()) { it.baseTracks.keys }
    /**
     * Example: bases hold {1,2,3} and current lists hold {2,5}, so tracks 1 and 3 are lost.
     */
    val lostTracks = baseTrackIds - tangleTracks
    if (lostTracks.isEmpty()) return emptyList()

    /**
     * The first non-blank tag name in group order labels the group.
     */
    val listName = tags.map { it.name }.firstOrNull { it.isNotBlank() } ?: "Combined list"
    return lostTracks.mapNotNull { trackId ->
      val track = trackRepository.getTrackById(trackId) ?: return@mapNotNull null
      val keptBy = nonTangle.mapNotNull { trackSet ->
        trackSet.baseTracks[trackId]?.let { LostCombinedTrack.KeptBy(trackSet.tag, it) }
      }
      // Only a list with a base can refuse a track; a list without one counts neither as keeper
      // nor as missing.
      val missing = nonTangle.filter { it.base != null && !it.baseTracks.containsKey(trackId) }
      // If every list with a base had the track, no source refused it and there is nothing to
      // verify.
      if (missing.isEmpty()) return@mapNotNull null
      val copies = missing.map { trackSet ->
        val source = trackSet.tag.source.source
        source.type to track.getIdsAtSource(source).filter { it.isNotBlank() }.toSet()
      }
      // Every such source needs a known copy of the track.
      if (copies.any { (_, ids) -> ids.isEmpty() }) return@mapNotNull null
      // Lists sharing a source type pool their IDs, so that type needs every one of them verified.
      Suspect(
        linkGroupId = linkGroupId,
        listName = listName,
        trackId = trackId,
        title = track.trackInfo.title,
        artist = track.trackInfo.artists.firstOrNull()?.name,
        keptBy = keptBy,
        copiesWhereMissing = copies
          .groupBy({ it.first }, { it.second })
          .mapValues { (_, groups) -> groups.flatten().toSet() },
      )
    }
  }

  /**
   * checked counts suspects from all groups before backend verification.
   */
  private fun describeLostLists(lost: List<LostCombinedTrack>, checked: List<*>): String = "Found ${lost.size} track(s) combined lists lost; ${checked.size} checked"

  private fun describeCheckFailure(
    sourceIds: Set<String>,
    source: SourceType,
    e: Exception,
  ): String = "Couldn't check ${sourceIds.size} track(s) on ${source.name}: ${e.message}"

  private fun describeRestore(track: LostCombinedTrack, restored: Boolean): String = "Restore of track ${track.trackId} to ${track.listName}: restored=${restored}"

  private companion object {
    private const val TAG = "CombinedListRepair"
  }
}
