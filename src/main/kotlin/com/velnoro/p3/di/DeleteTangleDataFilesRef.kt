package com.velnoro.p3.di

import com.velnoro.p3.platform.tangle.wipe

/**
 * Function reference to the top-level [wipe], shared as a single instance.
 */
internal object DeleteTangleDataFilesRef : Function1<Boolean, Unit> {
    /**
     * Forwards the flag unchanged. The object holds no state between calls.
     */
    override fun invoke(shouldDeleteUnlessCorrupted: Boolean) {
        wipe(shouldDeleteUnlessCorrupted)
    }
}
