/*
 * Contract for exporting library text and reporting availability and failure.
 */
package com.velnoro.platform.itunes

interface ITunesLibraryProvider {
    val isAvailable: Boolean
    fun getFailureMessage(): String?
    val isRestricted: Boolean get() = false

    suspend fun exportLibrary(): String?
}
