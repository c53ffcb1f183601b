/*
 * Abstracts the update check as one suspending call that yields an UpdateCheckResult.
 */
package com.velnoro.p3.domain.update

interface UpdateChecker2 {
    suspend fun checkForUpdate(): UpdateCheckResult
}
