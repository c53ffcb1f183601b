/*
 * Supplies fallback iTunes bindings: an empty library provider, a snapshot loader that rejects
 * every call, the track mapper, and a sync processor built from four injected dependencies.
 */
package com.velnoro.p3.di

import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.platform.itunes.EmptyITunesSource
import com.velnoro.platform.itunes.ITunesLibraryErrorCode
import com.velnoro.platform.itunes.ITunesLibraryException
import com.velnoro.platform.itunes.ITunesLibraryProvider
import com.velnoro.platform.itunes.ITunesSnapshotLoader
import com.velnoro.platform.itunes.ITunesTrackMapper
import com.velnoro.p3.platform.itunes.sync.ITunesSyncProcessor
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

object ITunesModule {
    val module: Module =
        module {
            single { ITunesTrackMapper() }
            single<ITunesLibraryProvider> { EmptyITunesSource }
            single<ITunesSnapshotLoader> { UnsupportedITunesClient() }
            // The bind clause lets this same singleton be resolved as a SyncBackend as well as
            // under its own class.
            single { ITunesSyncProcessor(get(), get(), get(), get()) } bind SyncBackend::class
        }

    private class UnsupportedITunesClient : ITunesSnapshotLoader {
        /**
         * The return type is Nothing because every call throws with the NotMacOs code, so callers
         * can tell this case apart by its error code.
         */
        override suspend fun loadSnapshot(): Nothing {
            throw ITunesLibraryException(
                message = "iTunes is only available on desktop",
                code = ITunesLibraryErrorCode.NotMacOs,
            )
        }
    }
}
