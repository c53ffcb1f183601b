/*
 * A plain exception type that carries only a message string.
 */
package com.velnoro.domain.sync.live

class LiveSyncException(
    message: String,
) : Exception(message)
