package com.velnoro.p3.data.room.operations

import kotlinx.coroutines.CoroutineScope

// Runs the sweep block from within a coroutine scope; the scope itself is not passed on to the block.
internal class AsSweepBlock(private val block: suspend () -> Any?) {
    /**
     * The block's result is returned unchanged, including null.
     */
    suspend operator fun invoke(scope: CoroutineScope): Any? = block()
}
