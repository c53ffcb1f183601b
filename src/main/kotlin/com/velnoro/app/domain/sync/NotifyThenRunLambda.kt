/*
 * Suspend callback that sends the combined list's description of the source to notify, then runs
 * the wrapped action.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

internal class NotifyThenRunLambda(
    private val notify: (String) -> Unit,
    private val combined: CombinedList,
    private val source: Source,
    private val action: suspend () -> Unit,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        this.notify(combined.describe(source))
        action()
    }
}
