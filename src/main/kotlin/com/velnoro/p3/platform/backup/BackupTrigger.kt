/*
 * Declares one suspending action that starts a backup when called.
 */
package com.velnoro.p3.platform.backup

interface BackupTrigger {
    suspend fun trigger()
}
