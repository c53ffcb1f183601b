/*
 * Reports no library available; the export and the failure message both return null.
 */
package com.velnoro.platform.itunes

object EmptyITunesSource : ITunesLibraryProvider {
    override val isAvailable: Boolean = false

    override suspend fun exportLibrary(): String? = null

    override fun getFailureMessage(): String? = null
}
