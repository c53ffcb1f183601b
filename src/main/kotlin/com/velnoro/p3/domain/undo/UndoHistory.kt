/*
 * Keeps a bounded undo stack and a redo stack, serialised by one Mutex. Undo runs execute and
 * moves the entry to the redo stack, redo runs executeReverse and moves it back, and a failed step
 * leaves it in place. Every mutation republishes canUndo and canRedo.
 */
package com.velnoro.p3.domain.undo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UndoHistory(private val maxDepth: Int = 20) {

    private val mutex = Mutex()
    private val undoStack = ArrayDeque<Undoable>()
    private val redoStack = ArrayDeque<Undoable>()

    private val canUndoState = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = canUndoState.asStateFlow()

    private val canRedoState = MutableStateFlow(false)
    val canRedo: StateFlow<Boolean> = canRedoState.asStateFlow()

    suspend fun push(undoable: Undoable) = mutex.withLock {
        undoStack.addLast(undoable)
        // Drops the oldest entries past maxDepth: with 20, the 21st push evicts the first one;
        // with 0 the stack ends empty.
        while (undoStack.size > maxDepth) undoStack.removeFirst()
        // A new action discards anything previously undone.
        redoStack.clear()
        updateFlags()
    }

    suspend fun undo(): Boolean = mutex.withLock {
        val undoable = undoStack.removeLastOrNull() ?: return@withLock false
        val success = undoable.execute()
        if (success) {
            redoStack.addLast(undoable)
        } else {
            undoStack.addLast(undoable) // restore on failure
        }
        updateFlags()
        success
    }

    suspend fun redo(): Boolean = mutex.withLock {
        val undoable = redoStack.removeLastOrNull() ?: return@withLock false
        val success = undoable.executeReverse()
        if (success) {
            undoStack.addLast(undoable)
        } else {
            redoStack.addLast(undoable) // restore on failure
        }
        updateFlags()
        success
    }

    suspend fun removeByKey(key: String): Boolean = mutex.withLock {
        // Targets the newest entry with that key, undoing it even if it is not on top.
        val index = undoStack.indexOfLast { it.key == key }
        if (index < 0) return@withLock false
        val undoable = undoStack.removeAt(index)
        val success = undoable.execute()
        if (success) {
            redoStack.addLast(undoable)
        } else {
            undoStack.add(index, undoable) // restore at original position
        }
        updateFlags()
        success
    }

    /**
     * Called under the mutex so the flags match the stacks after each change.
     */
    private fun updateFlags() {
        canUndoState.value = undoStack.isNotEmpty()
        canRedoState.value = redoStack.isNotEmpty()
    }
}
