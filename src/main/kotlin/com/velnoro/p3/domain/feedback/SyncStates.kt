/*
 * Treats a failure as new when the previous event is not a failure, or differs in subclass,
 * Generic errorCode or message.
 */
package com.velnoro.p3.domain.feedback

import com.velnoro.p3.platform.sync.SyncEvent

fun isDifferentFrom(current: SyncEvent.Failed, previous: SyncEvent?): Boolean {
    return previous !is SyncEvent.Failed ||
        previous.javaClass != current.javaClass ||
        (previous as? SyncEvent.Failed.Generic)?.errorCode != (current as? SyncEvent.Failed.Generic)?.errorCode ||
        previous.message != current.message
}
