/*
 * Contract that exposes a status code, an installed flag and a WindowsInstallResult, all
 * read-only.
 */
package com.velnoro.p3.domain.update

interface UpdateStatus {
    val statusCode: Int
    val isInstalled: Boolean
    val installResult: WindowsInstallResult
}
