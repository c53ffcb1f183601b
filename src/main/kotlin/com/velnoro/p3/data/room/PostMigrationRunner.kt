package com.velnoro.p3.data.room

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.PostMigrationRegistry
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.cancellation.CancellationException

/**
 * Driver for post-migration jobs.
 *
 * [runPending] iterates the jobs of the [PostMigrationRegistry], reads
 * each job's status from the preferences, and runs the ones whose status
 * is set but not yet "done" — in registration order, sequentially.
 *
 * While a job runs, [progress] emits [PostMigrationProgress.Running]
 * with the job's label and an optional sub-label.
 *
 * The runner sets the job's status to "running" before the job body and
 * to "done" only after the body returns successfully; if the body throws,
 * the status stays "running" and the next run retries the job.
 */
class PostMigrationRunner(
    private val registry: PostMigrationRegistry,
    private val userPreferenceDao: PreferencesDao,
) {

    companion object {
        private const val TAG = "PostMigrationRunner"

        private val logger get() = Logger2.getInstance()
    }

    private val _progress =
        MutableStateFlow<PostMigrationProgress>(PostMigrationProgress.Idle)
    val progress: StateFlow<PostMigrationProgress> = _progress.asStateFlow()

    /** Same as [progress]; no transformation is applied. */
    val combinedProgress: StateFlow<PostMigrationProgress> = progress

    /**
     * Runs every pending job in registration order.
     */
    suspend fun runPending() {
        try {
            // A job that throws ends the loop; jobs after it wait for the next run.
            for (job in registry.jobs) {
                runOne(job)
            }
            // Also replaces the last job's Done, so a full pass, even with nothing pending, ends
            // at Idle.
            _progress.value = PostMigrationProgress.Idle
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, e) {
                "Post-migration runner failed: ${e.message}"
            }
            // A null message falls back to fixed text.
            _progress.value = PostMigrationProgress.Error(
                e.message ?: "unknown error"
            )
            // The failure is not propagated; the failed job's status stays
            // "running", so it is retried on the next run.
        }
    }

    /**
     * Returns true while the progress state is [PostMigrationProgress.Running].
     */
    fun isRunning(): Boolean = progress.value is PostMigrationProgress.Running

    private suspend fun runOne(job: PostMigrationJob) {
        val current = userPreferenceDao.get(job.key)
        // Null means the job was never flagged. Any other value, including a leftover "running",
        // runs the job again.
        if (current == null || current == "done") return // nothing pending for this job

        logger.info(TAG) { "${job.key}: starting (status=$current)" }
        // Written before the body, so a throw leaves "running", which the next run treats as
        // pending.
        userPreferenceDao.upsert(
            UserPreferenceEntity(job.key, "running")
        )
        _progress.value = PostMigrationProgress.Running(label = job.label)

        // Each report replaces the whole Running state under the same label.
        val sink = ProgressSink { subLabel, fraction ->
            _progress.value = PostMigrationProgress.Running(
                label = job.label,
                subLabel = subLabel,
                fraction = fraction,
            )
        }

        // Throws on failure — outer runPending() catches, leaves the
        // status at "running" so the next run sees it.
        job.run(sink)

        // Reached only when job.run returned normally.
        userPreferenceDao.upsert(
            UserPreferenceEntity(job.key, "done")
        )
        _progress.value = PostMigrationProgress.Done
        logger.info(TAG) { "${job.key}: completed" }
    }

}
