/*
 * Progress callback that passes an update's message and its current, total and expected-list
 * counts to two notifiers, then runs the action.
 */
package com.velnoro.app.domain.sync

internal class ResultNotifyLambda(
    private val notify: (String) -> Unit,
    private val notifyCounts: (Int?, Int?, Int?) -> Unit,
    private val action: suspend () -> Unit,
) : suspend (SyncUpdate.Progress) -> Unit {
    override suspend operator fun invoke(update: SyncUpdate.Progress) {
        this.notify(update.message)
        this.notifyCounts(update.current, update.total, update.expectedLists)
        action()
    }
}
