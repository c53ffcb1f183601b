/*
 * Holds helpers shared by SoundCloud sync code. The most involved one turns a caught exception
 * into a SyncUpdate whose message is prefixed with a caller-supplied context.
 */
package com.velnoro.p3.platform.soundcloud.sync

import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.UnauthorizedException
import kotlin.time.Instant

/**
 * A getter, so each access reads Logger2.instance afresh instead of capturing it once.
 */
internal val logger get() = Logger2.instance

internal val launchDate: Instant = Instant.parse("2008-10-17T00:00:00Z")

/**
 * A null message renders as text, e.g. context "likes" gives "likes: null".
 */
internal fun fromThrowable(context: String, e: Exception): SyncUpdate = when (e) {
    is UnauthorizedException -> SyncUpdate.Unauthorized("$context: ${e.message}")
    else -> SyncUpdate.Error("$context: ${e.message}")
}
