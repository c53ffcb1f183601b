package com.velnoro.p3.data.room

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Context marker for background work: database writes made under it yield to pending user
 * writes (see [WritePriority]).
 */
object BackgroundWrites : CoroutineContext.Element, CoroutineContext.Key<BackgroundWrites> {
    // The key is the object itself, read when asked: passing BackgroundWrites to a super constructor reads it before it exists.
    override val key: CoroutineContext.Key<*> get() = this
}
