/*
 * Single-method interface that reports whether local mutations should be captured; resetCapture
 * does nothing unless overridden.
 */
package com.velnoro.data.sync

fun interface LocalMutationCapture {
    fun shouldCaptureLocalMutations(): Boolean
    fun resetCapture() {}

    companion object {
        private val CaptureOn = LocalMutationCapture { true }
        private val CaptureOff = LocalMutationCapture { false }
    }
}
