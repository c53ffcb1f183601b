package com.velnoro.data.sync

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marker element for a coroutine context, looked up through [Key].
 */
class SyncContextElement : AbstractCoroutineContextElement(Key) {
    /**
     * The companion doubles as the key, so context[SyncContextElement] finds this element.
     */
    companion object Key : CoroutineContext.Key<SyncContextElement>
}
