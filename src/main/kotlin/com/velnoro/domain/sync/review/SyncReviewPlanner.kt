/*
 * Splits one list's pending sync changes on both sides into changes applied automatically and
 * changes held for review, and records a reason for each held change. plan classifies the Tangle
 * side and then the Platform side. Each item becomes a SyncChangeKey and goes through decide,
 * where the first matching rule wins. Adds whose ids are counted by commonIdCounts are applied
 * without review, and each side uses up its own copy of those counts. Hold reasons from both sides
 * collect in one shared map that is returned inside HeldChanges.
 */
package com.velnoro.domain.sync.review

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.app.domain.sync.PlaylistItemChange
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.p3.domain.sync.review.commonIdCounts
import com.velnoro.p3.domain.sync.review.holdReasonFor
import com.velnoro.p3.domain.sync.review.toSyncChange

class SyncReviewPlanner(
    private val sourceType: SourceType,
    private val ignoredChanges: List<IgnoredSyncChange> = emptyList(),
    private val undoChanges: Set<SyncChangeKey> = emptySet(),
) {
    fun isIgnored(key: SyncChangeKey): Boolean =
        ignoredChanges.any { it.matches(sourceType, key) }

    /**
     * Rules are checked in order and the first match wins. A change that is being undone is
     * dropped, or held if it is on the Platform side and the writer cannot undo its kind. The
     * ignore check is only reached by changes that are not being undone.
     */
    fun decide(key: SyncChangeKey, ctx: ListSyncContext): ReviewAction {
        // A "~" prefix sends Tangle changes into the branch below, ahead of the canApply check.
        val isHeadRemove = key.trackIdAtSource.startsWith("~")
        return when {
            key in undoChanges ->
                if (key.side == SyncChangeSide.Tangle || ctx.writes.canUndo(key.kind)) ReviewAction.Drop
                else ReviewAction.Hold(HoldReason.UndoNotPossible)

            isIgnored(key) -> ReviewAction.Hold(HoldReason.Ignored)

            key.side == SyncChangeSide.Tangle && key.kind == SyncChangeKind.Add
                && key.trackIdAtSource in ctx.unavailable ->
                ReviewAction.Hold(HoldReason.NotOnPlatform)

            key.side == SyncChangeSide.Platform && key.kind == SyncChangeKind.Remove
                && key.trackIdAtSource in ctx.droppedFromRead ->
                ReviewAction.Hold(HoldReason.NotOnPlatform)

            key.side == SyncChangeSide.Tangle && isHeadRemove -> when (key.kind) {
                // A Tangle add with no reach entry defaults to Unavailable and is held as
                // NotOnPlatform; a Ready add is applied only when the writer can add tracks.
                SyncChangeKind.Add -> when (
                    ctx.crossSourceReach[key.trackIdAtSource] ?: CrossSourceReach.Unavailable
                ) {
                    CrossSourceReach.Ready ->
                        if (ctx.writes.canAddTracks) ReviewAction.Apply
                        else ReviewAction.Hold(HoldReason.CannotAdd)

                    CrossSourceReach.Looking -> ReviewAction.Hold(HoldReason.LookingForMatch)
                    CrossSourceReach.NeedsCheck -> ReviewAction.Hold(HoldReason.MatchNeedsCheck)
                    CrossSourceReach.Unavailable -> ReviewAction.Hold(HoldReason.NotOnPlatform)
                }

                // These are applied without the canApply check that other Tangle changes pass
                // through below.
                SyncChangeKind.Remove, SyncChangeKind.Move -> ReviewAction.ApplyQuietly
            }

            key.side == SyncChangeSide.Tangle && !ctx.writes.canApply(key.kind) ->
                ReviewAction.Hold(holdReasonFor(key.kind))

            key.side == SyncChangeSide.Platform && key.trackIdAtSource in ctx.notImportable ->
                ReviewAction.Hold(HoldReason.NotImportedYet)

            else -> ReviewAction.Apply
        }
    }

    fun plan(
        tangle: SyncChange.Modification,
        platform: SyncChange.Modification,
        ctx: ListSyncContext,
    ): FilteredChanges {
        val outcomes = mutableMapOf<SyncChangeKey, HoldReason>()
        val commonCounts = commonIdCounts(tangle.adds, platform.adds)
        val (tangleAuto, tangleHeld) = classifySide(
            SyncChangeSide.Tangle,
            tangle,
            ctx,
            outcomes,
            commonCounts
        )
        val (platformAuto, platformHeld) = classifySide(
            SyncChangeSide.Platform,
            platform,
            ctx,
            outcomes,
            commonCounts
        )
        return FilteredChanges(
            tangle = tangleAuto,
            platform = platformAuto,
            held = HeldChanges(tangleHeld, platformHeld, outcomes),
        )
    }

    private fun isAutoResolved(action: ReviewAction): Boolean =
        action == ReviewAction.Apply || action == ReviewAction.ApplyQuietly

    private fun classifySide(
        side: SyncChangeSide,
        c: SyncChange.Modification,
        ctx: ListSyncContext,
        outcomes: MutableMap<SyncChangeKey, HoldReason>,
        commonCounts: Map<String, Int>,
    ): Pair<SyncChange.Modification, SyncChange.Modification> {
        // Each side gets its own copy. If a common id is counted 2, the first two matching adds on
        // this side are applied and a third add goes through decide.
        val remainingCommons = commonCounts.toMutableMap()

        fun decideItem(item: PlaylistItemChange): ReviewAction {
            if (item is PlaylistItemChange.Add) {
                val n = remainingCommons[item.idAtSource] ?: 0
                if (n > 0) {
                    remainingCommons[item.idAtSource] = n - 1
                    return ReviewAction.Apply
                }
            }
            // Items that toSyncChange cannot key are applied without review and are never recorded
            // in outcomes.
            val key = item.toSyncChange(ctx.tagIdAtSource, side)
                ?: return ReviewAction.Apply // not a reviewable item; keep flowing as-is
            val action = decide(key, ctx)
            // Only holds are recorded, in the map shared by both sides.
            if (action is ReviewAction.Hold) outcomes[key] = action.reason
            return action
        }

        // groupBy calls decideItem once per item in list order, so which adds use up the common
        // counts depends on that order. Items decided as Drop fall into neither returned list.
        val adds = c.adds.groupBy(::decideItem)
        val removes = c.removes.groupBy(::decideItem)
        val moves = c.moves.groupBy(::decideItem)
        // The auto list keeps c's other fields through copy; the held list is a new Modification
        // with only adds, removes and moves.
        return c.copy(
            adds = adds.filterKeys(::isAutoResolved).values.flatten(),
            removes = removes.filterKeys(::isAutoResolved).values.flatten(),
            moves = moves.filterKeys(::isAutoResolved).values.flatten(),
        ) to SyncChange.Modification(
            adds = adds.filterKeys { it is ReviewAction.Hold }.values.flatten(),
            removes = removes.filterKeys { it is ReviewAction.Hold }.values.flatten(),
            moves = moves.filterKeys { it is ReviewAction.Hold }.values.flatten(),
        )
    }

    companion object {
        /**
         * A default planner for Tangle sources, with no ignored changes and no changes being
         * undone.
         */
        val DEFAULT = SyncReviewPlanner(SourceType.Tangle)
    }
}
