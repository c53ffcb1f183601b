package com.velnoro.p3.domain.sync.combined

import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.domain.sync.review.ListSyncContext
import com.velnoro.domain.sync.review.SyncReviewPlanner
import com.velnoro.djlibrary.domain.core.Tag

/**
 * Builds a sync review plan for the given tag.
 *
 * This class wraps the [CombinedList.buildPlan] function, passing the
 * tag's source and the tag itself along with the snapshots.
 *
 * @param combinedList The [CombinedList] used to build the sync plan.
 * @param tag The [Tag] under review.
 */
class ReviewPairing(
	private val combinedList: CombinedList,
	private val tag: Tag
) : suspend (TagSnapshot, TagSnapshot, PlatformSnapshotBundle) -> Pair<SyncReviewPlanner, ListSyncContext> {
	/**
	 * Builds a sync plan between the left and right snapshots using
	 * the specified [CombinedList].
	 *
	 * @param leftSnapshot The left-hand [TagSnapshot].
	 * @param rightSnapshot The right-hand [TagSnapshot].
	 * @param plan The [PlatformSnapshotBundle] for the tag.
	 * @return A pair of a [SyncReviewPlanner] and the [ListSyncContext].
	 */
	override suspend operator fun invoke(
		leftSnapshot: TagSnapshot,
		rightSnapshot: TagSnapshot,
		plan: PlatformSnapshotBundle
	): Pair<SyncReviewPlanner, ListSyncContext> = with(tag.source.source) {
		// Inside `with`, `this` is `tag.source.source`, so that value goes as `origin` while the
		// tag itself goes as `left`. The result of `buildPlan` is returned unchanged, and the call
		// suspends while it runs.
		combinedList.buildPlan(
			origin = this,
			left = tag,
			leftSnapshot = leftSnapshot,
			rightSnapshot = rightSnapshot,
			platformSnapshots = plan
		)
	}
}
