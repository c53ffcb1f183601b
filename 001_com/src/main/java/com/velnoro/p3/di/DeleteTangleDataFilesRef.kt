package com.velnoro.p3.di

import com.velnoro.platform.tangle.deleteTangleDataFiles

/**
 * Function reference to the top-level [deleteTangleDataFiles], shared as a single instance.
 */
internal object DeleteTangleDataFilesRef : Function1<Boolean, Unit> {
    /**
     * Forwards the flag unchanged. The object holds no state between calls.
     */
    override fun invoke(shouldDeleteUnlessCorrupted: Boolean) {
        deleteTangleDataFiles(shouldDeleteUnlessCorrupted)
    }
}
