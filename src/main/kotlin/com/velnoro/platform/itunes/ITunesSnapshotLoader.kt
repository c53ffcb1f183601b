/*
 * Contract for a suspending snapshot load that may return null.
 */
package com.velnoro.platform.itunes

interface ITunesSnapshotLoader {
    suspend fun loadSnapshot(): ITunesLibrarySnapshot?
}
