package com.velnoro.p3.domain.update

/**
 * The [UpdateStatus] of an install that no Store updates: only a Windows Store install is updated through the
 * Store, and [UpdateManager] reads the status for that install kind alone. Every other kind (all that this
 * build runs as) has no Store status: code 0, nothing installed, nothing queued.
 */
object NoStoreUpdateStatus : UpdateStatus {
    override val statusCode: Int = 0
    override val isInstalled: Boolean = false
    override val installResult: WindowsInstallResult = WindowsInstallResult.None
}
