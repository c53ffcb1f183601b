/*
 * Registers the Rekordbox integration as Koin singletons, each built lazily on first request
 * because createdAtStart is false; constructor arguments are resolved by type from the container.
 */
package com.velnoro.p3.di

import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import com.velnoro.platform.rekordbox.RekordboxAvailability
import com.velnoro.platform.rekordbox.RekordboxBackups
import com.velnoro.platform.rekordbox.RekordboxConnectionChooser
import com.velnoro.platform.rekordbox.RekordboxSourceChecker
import com.velnoro.platform.rekordbox.RekordboxTrackRepository
import com.velnoro.p3.platform.rekordbox.connection.RekordboxGateway
import com.velnoro.p3.platform.rekordbox.sync.RekordboxSyncProcessor
import org.koin.dsl.bind
import java.nio.file.Paths
import org.koin.dsl.module

val RekordboxModule = module(createdAtStart = false) {
        single { RekordboxGateway(get(), get()) }
        single { RekordboxAvailability() }
        single {
            RekordboxConnectionChooser(
                get(),
                get(),
            )
        }
        single { RekordboxSourceChecker(get()) }
        // The backups of master.db that the processor makes before its first write.
        single<RekordboxTrackRepository> {
            // Both paths are passed as lambdas, so the data directory and the preference are read
            // whenever the repository calls them, not when this singleton is created.
            RekordboxBackups({ Paths.get(TangleDirectoryResolver.tangleDataDir()) }, { get<PreferencesRepository>().rekordboxDbPath() })
        }
        single {
            // The sixth argument uses getOrNull, so it becomes null instead of failing resolution
            // when no matching definition is registered; the bind also makes this instance
            // resolvable as SyncBackend.
            RekordboxSyncProcessor(
                get(),
                get(),
                get(),
                get(),
                get(),
                getOrNull(),
                get(),
            )
        } bind SyncBackend::class
    }
