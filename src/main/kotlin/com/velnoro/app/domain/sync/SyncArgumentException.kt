/*
 * An IllegalArgumentException subtype that carries only a message.
 */
package com.velnoro.app.domain.sync

class SyncArgumentException(message: String) : IllegalArgumentException(message)
