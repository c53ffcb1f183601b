/*
 * Models the three ways an update check ends: a newer release, no newer release, or failure.
 */
package com.velnoro.p3.domain.update

sealed class UpdateCheckResult {
    data class UpdateAvailable(val info: LatestVersionInfo) : UpdateCheckResult()
    data class NoUpdate(val remoteVersion: String) : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
