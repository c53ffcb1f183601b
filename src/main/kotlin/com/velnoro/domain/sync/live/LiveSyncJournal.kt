/*
 * Keeps a Room-backed journal of sync writes so they can be listed, inspected and marked as
 * reverted. Outgoing writes are recorded by journalChange. Incoming deletes and renames are
 * recorded by journalIncomingDelete and journalIncomingRename. Each of these builds a row with
 * buildEntity, which stores the before state as JSON. Reads go back through toRecord, which drops
 * any row whose stored source type or write kind matches no enum entry. Old rows are pruned by
 * trimHistory, which runs after incoming entries and from applyTagUpdate, which also fixes the tag
 * id of a Create row once the source has assigned one.
 */
package com.velnoro.domain.sync.live

import com.velnoro.p3.data.room.daos.LiveSyncJournalDao
import com.velnoro.p3.data.room.entities.LiveSyncJournalEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.SnapshotDiffer
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * The enabled flow's current value is read on every call, so toggling it takes effect on the next
 * write without rebuilding the journal.
 */
class LiveSyncJournal(
  private val dao: LiveSyncJournalDao,
  private val snapshotStore: TagSnapshotStore,
  private val json: Json,
  private val clock: Clock,
  private val enabled: StateFlow<Boolean>,
  private val logger: Logger2,
) {
  /**
   * Wraps [delegate] so its writes are journaled under the run kind reported by [kindProvider].
   */
  fun withRunKind(delegate: SyncBackend, kindProvider: () -> SyncRunKind): SyncBackend =
    KindAwareSync(delegate, this, kindProvider)

  /**
   * Each emission is mapped again, and rows that toRecord rejects are dropped, so a list can hold
   * fewer than limit entries.
   */
  fun observeRecent(limit: Int): Flow<List<LiveSyncJournalEntry>> =
    dao.observeRecent(limit).map { entities -> entities.mapNotNull(::toRecord) }

  /**
   * Null both when no row has this id and when the row cannot be read back as an entry.
   */
  suspend fun findEntry(id: Long): LiveSyncJournalEntry? = dao.get(id)?.let(::toRecord)

  /**
   * Rows that toRecord cannot read are left out of the result.
   */
  suspend fun listUnreverted(since: Long): List<LiveSyncJournalEntry> =
    dao.unrevertedSince(since).mapNotNull(::toRecord)

  suspend fun markReverted(id: Long) {
    // The row is stamped with the current clock time in epoch milliseconds.
    dao.markReverted(id, clock.now().toEpochMilliseconds())
  }

  /**
   * Builds and inserts the journal row for a single write. Returns null when journaling is off,
   * unsupported, the change has nothing interesting to record, or the insert fails.
   */
  suspend fun journalChange(
    tag: Tag,
    change: SyncChange,
    snapshot: TagSnapshot?,
    kind: SyncRunKind,
  ): Long? {
    // Unlike shouldJournal, this path checks only the flag and source support, not the run kind.
    if (!enabled.value) return null
    val source = tag.source.source
    if (!LiveSyncSupportRegistry.forType(source.type).supportsLive()) return null
    // A created tag has nothing stored yet; every other change reads the stored snapshot once.
    val storedSnapshot = if (change is SyncChange.Create) null else snapshotStore.fetchSnapshot(source, tag.id)

    // Each when branch assigns writeKind exactly once, and branches that return early need not
    // assign it.
    val writeKind: LiveSyncWriteKind
    var addedCount = 0
    var removedCount = 0
    var movedCount = 0
    var previousName: String? = null
    // resolvedSnapshot is the before state to store; Create and Rename store none.
    val resolvedSnapshot = when (change) {
      is SyncChange.Create -> {
        writeKind = LiveSyncWriteKind.Created
        addedCount = change.adds.size
        null
      }
      is SyncChange.Delete -> {
        writeKind = LiveSyncWriteKind.Deleted
        // A snapshot passed by the caller wins over the stored one. Its item count becomes
        // removedCount, so 12 items gives 12, and 0 when neither exists.
        val effectiveSnapshot = snapshot ?: storedSnapshot
        removedCount = effectiveSnapshot?.items?.size ?: 0
        effectiveSnapshot
      }
      is SyncChange.Modification -> {
        // Skip the insert when the write has no adds, removes or moves.
        if (change.adds.isEmpty() && change.removes.isEmpty() && change.moves.isEmpty()) return null
        // A track change with no before state at all is not journaled.
        val effectiveSnapshot = snapshot ?: storedSnapshot ?: return null
        writeKind = LiveSyncWriteKind.Tracks
        addedCount = change.adds.size
        removedCount = change.removes.size
        movedCount = change.moves.size
        effectiveSnapshot
      }
      is SyncChange.Rename -> {
        writeKind = LiveSyncWriteKind.Renamed
        // Null when the store has no snapshot for this tag.
        previousName = storedSnapshot?.tagName
        null
      }
    }

    // fullSnapshot is left at its default here, so any Delete or Modification snapshot is stored
    // in compact form.
    val entity = buildEntity(tag, writeKind, kind, resolvedSnapshot, previousName, addedCount, removedCount, movedCount)
    // On success this returns the new row id. Failures are logged and yield null, but cancellation
    // is rethrown so coroutine cancellation still propagates.
    return runCatching {
      dao.insert(entity)
    }.onFailure { error ->
      if (error is CancellationException) throw error
      logger.errorWithThrowable(
        "LiveSyncJournal",
        error
      ) { "Could not journal a write to ${source.type.name}:${tag.id}" }
    }.getOrNull()
  }

  suspend fun journalIncomingDelete(
    tag: Tag,
    snapshot: TagSnapshot?,
    kind: SyncRunKind
  ) {
    // Returns without writing when journaling is off, the run is a Revert, or the source type does
    // not support live sync.
    if (!shouldJournalTag(tag, kind)) return
    val removed = snapshot?.items?.size ?: 0
    insertEntity(buildEntity(tag, LiveSyncWriteKind.IncomingDeleted, kind, snapshot, previousName = null, addedCount = 0,
      removedCount = removed, movedCount = 0, fullSnapshot = false))
    // Trimming runs even if the insert failed, since insertEntity swallows errors.
    trimHistory(tag.source.source, tag.id)
  }

  suspend fun journalIncomingRename(
    tag: Tag,
    before: TagSnapshot,
    oldName: String,
    after: TagSnapshot,
    newName: String,
    kind: SyncRunKind
  ) {
    if (!shouldJournalTag(tag, kind)) return

    // A rename and a track change in one incoming update produce two separate rows.
    if (oldName != newName) {
      insertEntity(buildEntity(tag.copy(name = newName), LiveSyncWriteKind.IncomingRenamed, kind, snapshot = null, previousName = oldName,
        addedCount = 0, removedCount = 0, movedCount = 0, fullSnapshot = false))
    }

    // Moves are detected only for tags whose capabilities report an order.
    val diff = SnapshotDiffer.diff(before, after, includeMoves = tag.capabilities.hasOrder)
    val hasTrackOrderChanges = diff.adds.isNotEmpty() || diff.removes.isNotEmpty() || diff.moves.isNotEmpty()
    if (hasTrackOrderChanges) {
      // This row keeps the full before snapshot under the new name, unlike the compact form used
      // for outgoing changes.
      insertEntity(buildEntity(tag.copy(name = newName), LiveSyncWriteKind.IncomingTracks, kind, before, previousName = null,
        addedCount = diff.adds.size, removedCount = diff.removes.size, movedCount = diff.moves.size, fullSnapshot = true))
    }

    // History is trimmed only when at least one row was inserted.
    if (oldName == newName && !hasTrackOrderChanges) return

    trimHistory(tag.source.source, tag.id)
  }

  /**
   * For a Create, the row's tag id becomes the id the source assigned, or the row is deleted when
   * no usable id came back (null or blank).
   */
  suspend fun applyTagUpdate(id: Long, tag: Tag, change: SyncChange, newTagId: String?) {
    if (change is SyncChange.Create) {
      val canonicalTagId = newTagId
      if (canonicalTagId.isNullOrBlank()) {
        dao.delete(id)
      } else {
        dao.updateTagId(id, canonicalTagId)
      }
    }
    // Trimming targets the id the row now carries, falling back to the tag's own id.
    val trimTagId = when (change) {
      is SyncChange.Create -> newTagId ?: tag.id
      else -> tag.id
    }
    trimHistory(tag.source.source, trimTagId)
  }

  fun shouldJournal(type: SourceType, kind: SyncRunKind): Boolean =
    enabled.value && kind != SyncRunKind.Revert && LiveSyncSupportRegistry.forType(type).supportsLive()

  private fun shouldJournalTag(tag: Tag, kind: SyncRunKind): Boolean =
    shouldJournal(tag.source.source.type, kind)

  private suspend fun insertEntity(entity: LiveSyncJournalEntity): Long? =
    runCatching { dao.insert(entity) }
      .onFailure { error ->
        if (error is CancellationException) throw error
        logger.errorWithThrowable("LiveSyncJournal", error) {
          "Could not journal a change to ${entity.sourceType}:${entity.tagIdAtSource}"
        }
      }
      .getOrNull()

  /**
   * Every failure except cancellation is swallowed, so trimming never fails a sync.
   */
  private suspend fun trimHistory(source: Source, tagId: String) {
    runCatching {
      // Age pruning runs first and then the per-list cap. For example, with now at day 40, rows
      // created before day 10 are deleted and each list keeps at most 20 rows.
      val threshold = (clock.now() - retention).toEpochMilliseconds()
      dao.deleteOlderThan(threshold)
      dao.trimList(source.id, tagId, keep = maxCapturesPerList)
    }.onFailure { error -> if (error is CancellationException) throw error }
  }

  /**
   * createdAtMs comes from the clock at build time. A null snapshot gives a null beforeJson.
   */
  private fun buildEntity(
    tag: Tag,
    writeKind: LiveSyncWriteKind,
    runKind: SyncRunKind,
    snapshot: TagSnapshot?,
    previousName: String?,
    addedCount: Int,
    removedCount: Int,
    movedCount: Int,
    fullSnapshot: Boolean = false
  ): LiveSyncJournalEntity {
    val source = tag.source.source
    // Full keeps every item field and compact keeps only id, position and track; both clear
    // combinedWrite.
    val before = snapshot?.let { if (fullSnapshot) toFullSnapshot(it) else toCompactSnapshot(it) }
    return LiveSyncJournalEntity(
      sourceId = source.id,
      sourceType = source.type.name,
      tagIdAtSource = tag.id,
      listName = tag.name,
      listKind = tag.platformListKind.value,
      writeKind = writeKind.name,
      runKind = runKind.name,
      beforeJson = before?.let { json.encodeToString(TagSnapshot.serializer(), it) },
      previousName = previousName,
      addedCount = addedCount,
      removedCount = removedCount,
      movedCount = movedCount,
      createdAtMs = clock.now().toEpochMilliseconds(),
      revertedAtMs = null,
    )
  }

  /** The before state with every item field, for a track change that may be restored. */
  private fun toFullSnapshot(snapshot: TagSnapshot): TagSnapshot = snapshot.copy(combinedWrite = null)

  /** The before state with only each item's id, position and track. */
  private fun toCompactSnapshot(snapshot: TagSnapshot): TagSnapshot = snapshot.copy(
    items = snapshot.items.map { SnapshotItem(it.idAtSource, it.position, trackId = it.trackId) },
    combinedWrite = null,
  )

  private fun toRecord(entity: LiveSyncJournalEntity): LiveSyncJournalEntry? {
    // Enum values are stored by name, so a row with an unknown source type or write kind is
    // dropped rather than failing.
    val sourceType = SourceType.entries.firstOrNull { it.name == entity.sourceType } ?: return null
    val writeKind = LiveSyncWriteKind.entries.firstOrNull { it.name == entity.writeKind } ?: return null
    // An unknown run kind falls back to Manual instead of dropping the row.
    val runKind = SyncRunKind.entries.firstOrNull { it.name == entity.runKind } ?: SyncRunKind.Manual
    // JSON that fails to decode leaves before null while still returning the entry.
    val before = entity.beforeJson?.let {
      runCatching { json.decodeFromString(TagSnapshot.serializer(), it) }.getOrNull()
    }
    return LiveSyncJournalEntry(
      id = entity.id,
      sourceId = entity.sourceId,
      sourceType = sourceType,
      tagIdAtSource = entity.tagIdAtSource,
      listName = entity.listName,
      listKind = entity.listKind,
      writeKind = writeKind,
      runKind = runKind,
      before = before,
      previousName = entity.previousName,
      addedCount = entity.addedCount,
      removedCount = entity.removedCount,
      movedCount = entity.movedCount,
      createdAtMs = entity.createdAtMs,
      revertedAtMs = entity.revertedAtMs,
    )
  }

  /**
   * Retention is thirty days and each list keeps at most twenty rows, both applied in trimHistory.
   */
  private companion object {
    private val retention: Duration = 30.days
    private const val maxCapturesPerList = 20
  }
}
