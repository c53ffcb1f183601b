package com.velnoro.domain.sync.collection

/** Status line of a restore page: how many records it holds and of which kinds. */
internal object RestoreProgressLabels {
    fun describeRestoreProgress(entityTypes: List<String>, count: Int): String {
        val kinds = entityTypes.distinct()
        return if (kinds.isEmpty()) {
            "Restoring collection"
        } else {
            "Restoring $count record(s) · ${kinds.joinToString(", ")}"
        }
    }
}
