package com.velnoro.library.domain.inbox

import com.velnoro.p3.api.inbox.InboxFollow
import kotlinx.coroutines.CoroutineScope

/**
 * Runs `checkFollow` for one follow and reports whether the call succeeded.
 */
internal class InboxFollowCall(private val repository: InboxRepository, private val follow: InboxFollow) {

    /**
     * Reports only whether checkFollow succeeded; the result's value is dropped.
     */
    suspend fun runFollow(scope: CoroutineScope): Boolean {
        val result = repository.api.checkFollow(follow.id)
        return result.isSuccess
    }
}
