/*
 * Checks how UndoHistory behaves when a new action is pushed while an undo is still running. Step
 * is an undoable action that waits on an optional CompletableDeferred, which lets the test hold
 * the undo partway. Starting both coroutines UNDISPATCHED lets the undo reach its suspension
 * before the push runs.
 */
package com.velnoro.p3.domain.undo

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse

class UndoHistoryTest {
    /**
     * With a done deferred, execute suspends until the test completes it. Without one, it returns
     * true at once.
     */
    private class Step(override val key: String, private val done: CompletableDeferred<Unit>? = null) : Undoable {
        override suspend fun execute(): Boolean {
            done?.await()
            return true
        }
    }

    @Test
    fun `an action recorded while an undo runs leaves nothing to redo`() = runBlocking {
        val history = UndoHistory()
        val done = CompletableDeferred<Unit>()
        history.push(Step("rename", done))

        // UNDISPATCHED runs the undo right away until execute suspends on done, so the push below
        // happens while the undo is still in progress.
        val undo = launch(start = CoroutineStart.UNDISPATCHED) { history.undo() }
        val push = launch(start = CoroutineStart.UNDISPATCHED) { history.push(Step("delete")) }
        // Releases the suspended undo only after the push has been issued.
        done.complete(Unit)
        joinAll(undo, push)

        assertFalse(history.canRedo.value)
    }
}
