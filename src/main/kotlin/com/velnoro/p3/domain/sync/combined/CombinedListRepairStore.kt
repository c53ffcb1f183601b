/*
 * Drives the combined-list repair flow through one MutableStateFlow that every method changes with
 * copy, so observers see a single state. checkCombinedLists runs repairLists on the given scope
 * and turns the report into lost rows plus a summary message. startConfirm and clearState set or
 * clear the pending track, and restoreTrack needs one set. restoreTrack drops the row at once,
 * calls restoreTracks, maps the ReviewState to a message and puts the row back on failure. Errors
 * from either call are logged and shown as a message rather than rethrown.
 */
package com.velnoro.p3.domain.sync.combined

import com.velnoro.p3.logging.ErrorLogger
import com.velnoro.domain.sync.review.ReviewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the combined-list repair state: one check at a time,
 * `confirming` holding the track awaiting confirmation, then the
 * outcome message.
 */
class CombinedListRepairStore(
    private val restorer: CombinedListRepairer,
    private val scope: CoroutineScope,
    private val errorLogger: ErrorLogger
) {
    private val mutableState = MutableStateFlow(CombinedListRepairState())
    val state: StateFlow<CombinedListRepairState> = mutableState.asStateFlow()

    fun checkCombinedLists() {
        // A call made while a check is running is ignored, so only one check runs at a time.
        if (mutableState.value.checking) return
        mutableState.update {
            // Any pending confirmation is dropped because the lost list it came from is about to
            // be replaced.
            it.copy(checking = true, confirming = null, message = "Checking combined lists…")
        }
        scope.launch {
            runCatching { restorer.repairLists() }
                .onSuccess { report ->
                    // Names the sources that couldn't be asked.
                    val notChecked = report.unchecked
                        .takeIf { it.isNotEmpty() }
                        ?.joinToString(
                            prefix = " Couldn't ask ",
                            postfix = "; its tracks aren't listed."
                        ) { it.name }
                        .orEmpty()
                    // With 2 lost rows and sources X and Y unchecked, the message reads "2 lost
                    // track(s) found. Couldn't ask X, Y; its tracks aren't listed."
                    mutableState.update {
                        it.copy(
                            checking = false,
                            lost = report.lost,
                            message = (if (report.lost.isEmpty()) {
                                "No lost tracks found."
                            } else {
                                "${report.lost.size} lost track(s) found."
                            }) + notChecked
                        )
                    }
                }
                .onFailure { throwable ->
                    errorLogger.errorWithThrowable("CombinedListRepair", throwable) {
                        "Combined list repair check failed"
                    }
                    // lost is left untouched, so rows from an earlier successful check stay
                    // visible.
                    mutableState.update {
                        it.copy(
                            checking = false,
                            message = "Couldn't check: ${throwable.message}"
                        )
                    }
                }
        }
    }

    fun startConfirm(lost: LostCombinedTrack) {
        mutableState.update { it.copy(confirming = lost) }
    }

    /**
     * Only confirming is cleared; lost and message keep their values.
     */
    fun clearState() {
        mutableState.update { it.copy(confirming = null) }
    }

    /**
     * Restores the track awaiting confirmation.
     */
    fun restoreTrack() {
        val target = mutableState.value.confirming ?: return
        // Dismiss the question and drop the row while the restore runs.
        mutableState.update {
            // Rows are matched by trackKey, so every row sharing the target's key disappears.
            it.copy(
                confirming = null,
                lost = it.lost?.filterNot { row -> row.trackKey == target.trackKey },
                message = "Restoring ${target.title} to ${target.listName}…"
            )
        }
        scope.launch {
            // A throw becomes Unavailable carrying the exception message, or "Restore failed" when
            // that is null, so the when below handles both throws and refusals.
            val outcome = runCatching { restorer.restoreTracks(target) }
                .onFailure { throwable ->
                    errorLogger.errorWithThrowable(
                        tag = "CombinedListRepair",
                        throwable = throwable
                    ) { "Restoring track ${target.trackId} failed" }
                }
                .getOrElse { ReviewState.Unavailable(it.message ?: "Restore failed") }
            val message = when (outcome) {
                ReviewState.Reverted ->
                    "Restored ${target.title} to ${target.listName}. " +
                        "Sync to bring it to every list."
                ReviewState.NothingToRevert ->
                    "${target.title} is already back in ${target.listName}."
                is ReviewState.Unavailable ->
                    "Couldn't restore ${target.title}: ${outcome.reason}"
            }
            // Reads lost as it is at completion. On failure the target is appended at the end
            // rather than at its old position, and a null list stays null.
            mutableState.update {
                it.copy(
                    // A failure puts the row back.
                    lost = when (outcome) {
                        is ReviewState.Unavailable -> it.lost?.plus(target)
                        else -> it.lost
                    },
                    message = message
                )
            }
        }
    }
}
