/*
 * Models each state a sync can report as one closed hierarchy, so a `when` over SyncEvent is
 * checked for exhaustiveness. Every state carries its Source, a title and an optional message, and
 * subtypes add their own payload such as progress counts, stats, merge previews or an error code.
 * Failed is itself sealed, so code can match both failure kinds at once or tell them apart.
 */
package com.velnoro.p3.platform.sync

import com.velnoro.app.data.file.SyncStats
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.domain.sync.merge.MergePreviewSummary
import com.velnoro.p3.domain.sync.merge.PlaylistMergePreview

sealed interface SyncEvent {

    val source: Source
    val title: String
    /**
     * Nullable here, but Completed, both Failed kinds and Interrupted narrow it to a non-null
     * String and so must always supply text.
     */
    val message: String?

    data class Idle(
        override val source: Source,
        override val title: String = "Sync",
        override val message: String? = null,
    ) : SyncEvent

    data class ChangesPending(
        override val source: Source,
        override val title: String = "Changes awaiting",
        override val message: String? = null,
        val pendingChanges: Int? = null,
    ) : SyncEvent

    /**
     * Title and currentActivity have no defaults, so every progress update must name both, while
     * the count fields default to zero, null or empty.
     */
    data class InProgress(
        override val source: Source,
        override val title: String,
        override val message: String? = null,
        val currentActivity: String,
        val progressCount: Int = 0,
        val totalCount: Int? = null,
        val completedTagIds: Set<String> = emptySet(),
        val listsDone: Int? = null,
        val listsTotal: Int? = null,
    ) : SyncEvent

    data class Completed(
        override val source: Source,
        override val title: String,
        override val message: String,
        val stats: SyncStats? = null,
    ) : SyncEvent

    sealed interface Failed : SyncEvent {

        data class Unauthorized(
            override val source: Source,
            override val title: String,
            override val message: String,
        ) : Failed

        data class Generic(
            override val source: Source,
            override val title: String,
            override val message: String,
            val errorCode: String? = null,
        ) : Failed
    }

    data class MergeReview(
        override val source: Source,
        override val title: String = "Review changes",
        override val message: String? = null,
        val previewData: List<PlaylistMergePreview>,
        val summary: MergePreviewSummary,
    ) : SyncEvent

    data class Interrupted(
        override val source: Source,
        override val title: String,
        override val message: String,
        val completedCount: Int,
        val totalCount: Int,
    ) : SyncEvent
}
