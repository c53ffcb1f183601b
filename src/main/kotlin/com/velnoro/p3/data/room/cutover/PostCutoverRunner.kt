package com.velnoro.p3.data.room.cutover

import com.velnoro.p3.app.cutover.CutoverCoordinator
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Sequences [PostCutoverJob]s on first observation of [ReadMode.Current].
 *
 * Trigger condition: [CutoverCoordinator.readMode] emits [ReadMode.Current]. The runner
 * starts from the first emission of `Current`; it does not run if `Current` is never
 * observed.
 *
 * Persistence: each job gets two state-transition writes per `KEY_PREFIX + job.key`:
 * - `running` — written before `job.run()` is invoked.
 * - `done` — written after `job.run()` returns normally.
 *
 * The runner does not persist a `failed` state — an exception propagates out of
 * [runOne], is caught by the try/catch in [runWhenReady], and logged. The job's key stays at
 * `running` until a future run successfully completes the job. A process death mid-run
 * likewise leaves the key at `running` and the next run resumes.
 *
 * Idempotency rules:
 * - If a job's stored value is `done`, the job is skipped.
 * - Any other stored value (or absent) means the job runs.
 *
 * Resume semantics: trust the job to be idempotent. If a process death occurs while a
 * job's stored value is `running`, the next boot re-runs the job and does no special
 * checkpoint handling — the runner does not pass any resume hint to the job.
 *
 * Failure semantics: a job exception propagates out of [runOne], is caught in
 * [runWhenReady], and logged. Subsequent jobs are not run in this cycle.
 *
 * The runner itself does not expose a status stream — the only state it writes is the
 * `running` and `done` rows described above.
 */
class PostCutoverRunner(
    private val registry: PostCutoverRegistry,
    private val userPreferenceDao: PreferencesDao,
    private val cutoverCoordinator: CutoverCoordinator
) {

    /**
     * Suspends until [ReadMode.Current] is first observed on [CutoverCoordinator.readMode],
     * then runs every registered [PostCutoverJob] in declared order. Each job's status is
     * recorded as `running` before [PostCutoverJob.run] and `done` after it returns.
     */
    suspend fun runWhenReady() {
        // Suspend until Current is first observed. first { ... } cancels the underlying
        // flow collection as a side effect, so subsequent emissions are ignored.
        cutoverCoordinator.readMode.first { it == ReadMode.Current }

        // The try wraps the whole loop, so the first failing job stops the remaining jobs in this
        // cycle, and the error is logged rather than thrown to the caller.
        try {
            for (job in registry.jobs) {
                runOne(job)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, e) { "Post-cutover runner failed: ${e.message}" }
        }
    }

    private suspend fun runOne(job: PostCutoverJob) {
        // A job key "backfill" becomes the row key "post_cutover.backfill".
        val key = "$KEY_PREFIX${job.key}"
        val existing = userPreferenceDao.get(key)

        // Only the exact value "done" skips; "running", any other value, or no row means the job
        // runs again.
        if (existing == "done") {
            // Idempotent skip: previous run completed.
            return
        }

        logger.info(TAG) {
            "$key: starting (status=${existing ?: "absent"})"
        }

        // Written before run so a throw or process death leaves "running", which the next cycle
        // treats as not done and retries.
        userPreferenceDao.upsert(UserPreferenceEntity(key, "running"))
        job.run()
        // Reached only when run returns normally; an exception skips this write and leaves the key
        // at "running".
        userPreferenceDao.upsert(UserPreferenceEntity(key, "done"))
        logger.info(TAG) { "$key: completed" }
    }

    companion object {
        /** Prefix that namespaces every post-cutover job key in the preferences table. */
        const val KEY_PREFIX = "post_cutover."

        private const val TAG = "PostCutoverRunner"

        private val logger: Logger2 get() = Logger2.instance()
    }
}
