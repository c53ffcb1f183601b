/*
 * Undo action contract; default executeReverse returns false, so redo then fails.
 */
package com.velnoro.p3.domain.undo

interface Undoable {
    val key: String
    suspend fun execute(): Boolean
    suspend fun executeReverse(): Boolean = false
}
