package com.velnoro.p3.data.room.migration

/**
 * The set of [PostMigrationJob]s known to this build, plus the subset of
 * keys whose jobs gate the cutover.
 */
class PostMigrationRegistry(jobs: List<PostMigrationJob>) {

    /**
     * Copied so later changes to the caller's list cannot get past the duplicate-key check.
     */
    val jobs: List<PostMigrationJob> = jobs.toList()

    init {
        // Two jobs sharing a key would share the same status entry, so
        // duplicate keys fail at construction.
        val keys = this.jobs.groupBy { it.key }.filter { it.value.size > 1 }.keys
        // For keys a, a, b the message lists [a]; each duplicated key appears once.
        require(keys.isEmpty()) {
            "PostMigrationRegistry has duplicate job keys: $keys. Each job's key must be unique."
        }
    }

    /** Every registered job key, regardless of gating flag. */
    val keys: Set<String>
        get() = this.jobs.map { it.key }.toSet()

    /** The job keys whose `gatesCutover` flag is `true`. */
    val cutoverGatingKeys: Set<String>
        get() = this.jobs.filter { it.gatesCutover }.map { it.key }.toSet()
}
