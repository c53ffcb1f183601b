/*
 * Builds feedback ids by prefixing a kind to a playlist, source or filter id, so each kind keeps
 * at most one entry per object in FeedbackStore.
 */
package com.velnoro.p3.domain.feedback

object FeedbackIds {
    fun syncAuthenticationKey(playlistId: Long): String = "sync-authentication:$playlistId"

    fun syncFailedKey(playlistId: Long): String = "sync-failed:$playlistId"

    fun syncFinishedKey(playlistId: Long): String = "sync-finished:$playlistId"

    fun syncAlreadyRunningKey(playlistId: Long): String = "sync-already-running:$playlistId"

    fun fileSourceAccessKey(sourceId: Long): String = "file-source-access:$sourceId"

    fun savedFilterDeletionKey(filterId: String): String = "saved-filter-deletion:$filterId"
}
