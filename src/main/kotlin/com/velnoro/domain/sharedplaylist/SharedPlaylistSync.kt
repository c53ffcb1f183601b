package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistAdd
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistChangesRequest
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistItem
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistMove
import com.velnoro.p3.api.sharedplaylist.SharedTrack

/**
 * Shared-playlist planning: diffing the local queue against the server and merging the two into the
 * shared queue. Everything here is a pure function of its inputs.
 */
object SharedPlaylistSync {

    /** A changes request plus the client_ref bookkeeping. */
    data class Outbound(
        val request: SharedPlaylistChangesRequest,
        /** client_ref → local row index, for the adds that survived resolution. */
        val clientRefRows: Map<String, Int>,
        /** The retained items are out of order relative to the local queue and must be moved. */
        val reorder: Boolean,
    ) {
        val isNoop: Boolean get() = request.adds.isEmpty() && request.removeItemIds.isEmpty() && !reorder
    }

    /**
     * Work out which server items the local queue has dropped (removes) and which unclaimed local rows
     * should be added. [fetch] resolves the track for a local track id; rows it can't resolve are skipped.
     */
    fun planChanges(
        rows: List<SharedPlaylistLocalRow>,
        baseIds: List<String>,
        targetIds: List<String>,
        excluded: Set<String>,
        fetch: (Long) -> SharedTrack?,
    ): Outbound {
        val targetSet = targetIds.toSet()
        val baseSet = baseIds.toSet()
        val claimed = rows.mapNotNull { it.itemId }.toSet()

        // A server item the local queue has dropped.
        val removeItemIds = baseIds.filter { it in targetSet && it !in claimed }

        val adds = mutableListOf<SharedPlaylistAdd>()
        val clientRefRows = mutableMapOf<String, Int>()
        // Holds only the tracks of unclaimed rows, because the isUnclaimed check short-circuits
        // before seen.add.
        val seen = HashSet<Long>()
        var prevItemId: String? = null
        rows.forEachIndexed { rowIndex, row ->
            val itemId = row.itemId
            if (itemId != null && itemId in targetSet && itemId !in removeItemIds) {
                prevItemId = itemId
                return@forEachIndexed
            }
            // Unclaimed by the server — the same track can appear in several unclaimed rows; add it once.
            if (!isUnclaimed(row, baseSet, targetSet, excluded) || !seen.add(row.trackId)) return@forEachIndexed
            // The track is marked seen before the fetch, so if fetch returns null, later rows with
            // the same track are skipped too, not retried.
            val track = fetch(row.trackId) ?: return@forEachIndexed
            // The ref comes from the row index, so it is unique within one request; row 3 gives
            // "r3", which clientRefRows maps back to 3.
            val clientRef = "r$rowIndex"
            adds += SharedPlaylistAdd(clientRef = clientRef, track = track, afterItemId = prevItemId)
            clientRefRows[clientRef] = rowIndex
            // Each add is anchored after the previous add or retained item, so consecutive new
            // rows keep their local order; an add before any retained item gets a null
            // afterItemId.
            prevItemId = clientRef
        }

        // The retained claimed items in local order, compared with the same items in base order.
        val updated = rows.mapNotNull { it.itemId }
            .filter { it in baseSet && it in targetSet && it !in removeItemIds }
            .distinct()
        // Base [a, b, c] with local rows holding a, c, b gives updated [a, c, b] against original
        // [a, b, c], so reorder is true.
        val original = baseIds.filter { it in updated.toSet() }
        return Outbound(
            request = SharedPlaylistChangesRequest(adds = adds, removeItemIds = removeItemIds),
            clientRefRows = clientRefRows,
            reorder = updated != original,
        )
    }

    /**
     * The items to relocate so the server order matches the local order; each move names the item and
     * the item before it in local order.
     */
    fun planMoves(
        rows: List<SharedPlaylistLocalRow>,
        baseIds: List<String>,
        targetIds: List<String>,
    ): List<SharedPlaylistMove> {
        val desired =
            rows.mapNotNull { it.itemId }.filter { it in targetIds.toSet() }.distinct()
        val baseSet = baseIds.toSet()
        val retained = desired.filter { it in baseSet }
        val original = baseIds.filter { it in retained.toSet() }
        var moved = ListDiffer.diffElements(original, retained)
        if (moved.size == 1) {
            // Also count any other item whose removal alone makes both orders equal.
            moved = moved + retained.filter { it !in moved && (original - it) == (retained - it) }
        }
        // Moves come out in local order, and each names its predecessor in desired, or null for
        // the first item.
        return desired.mapIndexedNotNull { index, itemId ->
            if (itemId !in moved) null else SharedPlaylistMove(itemId, desired.getOrNull(index - 1))
        }
    }

    /** One item in the merged shared queue: a local row it already matches, or a remote item. */
    sealed interface ItemRef {
        data class Local(val rowIndex: Int, val itemId: String?) : ItemRef
        data class Remote(val item: SharedPlaylistItem) : ItemRef
    }

    /**
     * Map each server item, in server order, to the first local row holding it or to a remote item.
     * When [reorder] is set, unclaimed local rows are appended too, one per track.
     */
    fun mergeItems(
        rows: List<SharedPlaylistLocalRow>,
        baseIds: List<String>,
        items: List<SharedPlaylistItem>,
        excluded: Set<String>,
        reorder: Boolean,
    ): List<ItemRef> {
        val baseSet = baseIds.toSet()
        val serverSet = items.map { it.id }.toSet()

        // A local row already matching a server item (deterministic when a repeated track shows twice).
        val localByServerId = LinkedHashMap<String, Int>()
        rows.forEachIndexed { i, r ->
            val id = r.itemId
            if (id != null && id in serverSet && id !in localByServerId) localByServerId[id] = i
        }
        val result = items.mapTo(mutableListOf<ItemRef>()) { item ->
            localByServerId[item.id]?.let { ItemRef.Local(it, item.id) } ?: ItemRef.Remote(item)
        }

        // Without reorder, only server items are returned and unclaimed local rows are left out.
        if (!reorder) return result
        // When reordering, also append the unclaimed local rows not matched above.
        val claimedRowIndexes = localByServerId.values.toHashSet()
        rows.withIndex()
            .filterNot { (i, r) ->
                i in claimedRowIndexes || !isUnclaimed(r, baseSet, serverSet, excluded) ||
                    // a row tied to an item the server still holds is not appended.
                    (r.itemId != null && r.itemId in serverSet)
            }
            .distinctBy { (_, r) -> r.trackId }
            .forEach { (i, _) -> result += ItemRef.Local(i, null) }
        return result
    }

    /** A row tied to no known item: no item id, or one that is neither in base, on the server, nor excluded. */
    private fun isUnclaimed(
        row: SharedPlaylistLocalRow,
        baseIds: Set<String>,
        serverIds: Set<String>,
        excluded: Set<String>,
    ): Boolean {
        // A row with no item id always counts as unclaimed.
        val id = row.itemId ?: return true
        return id !in baseIds && id !in serverIds && id !in excluded
    }
}
