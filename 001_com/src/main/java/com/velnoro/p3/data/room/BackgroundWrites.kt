package com.velnoro.p3.data.room

import kotlin.coroutines.CoroutineContext

/**
 * Context marker for background work: database writes made under it yield to pending user
 * writes (see [WritePriority]).
 */
// Its own key: read on use, since the object is not there yet while its super constructor runs.
object BackgroundWrites : CoroutineContext.Element, CoroutineContext.Key<BackgroundWrites> {
    override val key: CoroutineContext.Key<*> get() = this
}
