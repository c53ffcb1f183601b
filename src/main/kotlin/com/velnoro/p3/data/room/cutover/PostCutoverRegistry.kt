package com.velnoro.p3.data.room.cutover

/**
 * Ordered registry of [PostCutoverJob]s. Order is the only contract — jobs run in the
 * order returned by [jobs].
 *
 * Job keys must be unique within a registry; the constructor enforces this by throwing
 * [IllegalArgumentException] if two or more entries share the same [PostCutoverJob.key].
 */
class PostCutoverRegistry(jobs: List<PostCutoverJob>) {

    /**
     * Copied so later changes to the caller's list cannot reorder jobs or slip past the duplicate
     * check below.
     */
    val jobs: List<PostCutoverJob> = jobs.toList()

    init {
        // Keys a, b, a give duplicateKeys = {a}.
        val duplicateKeys = this.jobs
            .groupBy { it.key }
            .filterValues { it.size > 1 }
            .keys
        require(duplicateKeys.isEmpty()) {
            "PostCutoverRegistry has duplicate job keys: $duplicateKeys. " +
                "Each job's key must be unique."
        }
    }

    /**
     * The set of job keys declared by the registry, in their declared order.
     */
    val keys: Set<String>
        get() = jobs.map { it.key }.toSet()
}
