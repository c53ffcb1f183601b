package com.velnoro.app.domain.sync

/** Suspending predicate that holds while no collection sync is active. */
private class NotFlagSuspendLambda : suspend (LibraryWriteGate.State) -> Boolean {
    /**
     * Returns true only when collectionSyncActive is false; other State fields are ignored.
     */
    override suspend fun invoke(s: LibraryWriteGate.State): Boolean =
        !s.collectionSyncActive
}
