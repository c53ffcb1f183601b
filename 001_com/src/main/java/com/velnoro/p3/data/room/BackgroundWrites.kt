package com.velnoro.p3.data.room

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Context marker for background work: database writes made under it yield to pending user
 * writes (see [WritePriority]).
 */
object BackgroundWrites : AbstractCoroutineContextElement(BackgroundWrites), CoroutineContext.Key<BackgroundWrites>
