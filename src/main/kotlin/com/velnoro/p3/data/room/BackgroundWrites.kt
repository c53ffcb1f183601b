package com.velnoro.p3.data.room

import kotlin.coroutines.CoroutineContext

/**
 * Context marker for background work: database writes made under it yield to pending user
 * writes (see [WritePriority]). It is its own key, so `context[BackgroundWrites]` finds it.
 */
object BackgroundWrites : CoroutineContext.Element, CoroutineContext.Key<BackgroundWrites> {
    override val key: CoroutineContext.Key<*> get() = this
}
