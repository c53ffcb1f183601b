/*
 * Registers the iTunes library source as the library provider and an ITunesLibraryLoader as the
 * snapshot loader; both of the loader's arguments are looked up from the container by type.
 */
package com.velnoro.p3.di

import com.velnoro.platform.itunes.ITunesLibraryLoader
import com.velnoro.platform.itunes.ITunesLibraryProvider
import com.velnoro.platform.itunes.ITunesLibrarySource
import com.velnoro.platform.itunes.ITunesSnapshotLoader
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin bindings for iTunes library access.
 */
object ITunesBindingModule {
    val module: Module =
        module {
            single<ITunesLibraryProvider> { ITunesLibrarySource() }
            // Both arguments are resolved the first time this singleton is requested, not when the
            // module is loaded.
            single<ITunesSnapshotLoader> {
                ITunesLibraryLoader(
                    recordSource = get(),
                    source = get(),
                )
            }
        }
}
