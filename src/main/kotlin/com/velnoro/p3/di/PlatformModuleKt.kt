/*
 * Wires JVM platform services into Koin through platformModule, which delegates to
 * registerDefinitions. It registers two Room builders, the Rekordbox live writer and the data
 * provider that reuses it, and the backup, restore and restart services. Several definitions are
 * typed by interface, so consumers resolve BackupRestorer, BackupCreator, BackupTrigger and
 * Restartable rather than the concrete classes. AppDatabase, PreferencesRepository and the logger
 * are resolved from the container when each singleton is first created.
 */
package com.velnoro.p3.di

import androidx.room3.RoomDatabase
import com.velnoro.p3.data.graph.flowfield.FlowFieldDatabaseFactory
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.getDatabaseBuilder
import com.velnoro.p3.database.JdbcRekordboxDataProvider
import com.velnoro.p3.platform.backup.AutoBackupTrigger
import com.velnoro.p3.platform.backup.BackupCreator
import com.velnoro.p3.platform.backup.BackupTrigger
import com.velnoro.p3.platform.backup.TangleBackupManager
import com.velnoro.p3.platform.bundle.AppRestarter
import com.velnoro.p3.platform.bundle.Restartable
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.p3.platform.restore.BackupRestorer
import com.velnoro.p3.platform.restore.BackupRestoreServiceJvm
import com.velnoro.platform.rekordbox.live.LiveWriteSettings
import com.velnoro.platform.rekordbox.live.RekordboxAgentDetector
import com.velnoro.platform.rekordbox.live.RekordboxLiveClient
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import com.velnoro.platform.rekordbox.live.RunningProcess
import java.nio.file.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

object PlatformModuleKt {
    val platformModule: Module = module {
        registerDefinitions(this)
    }

    private fun registerDefinitions(module: Module) {
            // This unqualified builder is what a plain get<RoomDatabase.Builder<*>>() returns.
            module.single<RoomDatabase.Builder<*>> {
                getDatabaseBuilder()
            }
            // The qualifier keeps this cache builder separate from the main one; only
            // get(named("FlowFieldCacheDatabaseBuilder")) reaches it.
            module.single<RoomDatabase.Builder<*>>(
                named("FlowFieldCacheDatabaseBuilder")
            ) {
                FlowFieldDatabaseFactory.createBuilder()
            }
            // Live writes go through the running Rekordbox agent (a host program, macOS only); its options
            // file is where the agent keeps them, or where -Drekordbox.agent.options points.
            module.single {
                // The processes lambda lists all OS processes each time it is called, pairing each
                // pid with its command. The command is an empty string when the OS does not report
                // one.
                RekordboxLiveWriter(
                    detector = RekordboxAgentDetector(
                        reporter = get(),
                        optionsPath = Path.of(
                            System.getProperty("rekordbox.agent.options")
                                ?: "${System.getProperty("user.home")}/Library/Application Support/Pioneer/rekordboxAgent/storage/options.json",
                        ),
                        processes = {
                            ProcessHandle.allProcesses().map { RunningProcess(it.pid(), it.info().command().orElse("")) }.toList()
                        },
                    ),
                    client = RekordboxLiveClient(java.net.http.HttpClient.newHttpClient()),
                    settings = LiveWriteSettings(get()),
                    logger = get(),
                )
            }
            module.single {
                // The provider takes the singleton RekordboxLiveWriter, so live writes share one
                // detector and HTTP client.
                JdbcRekordboxDataProvider(get<RekordboxLiveWriter>())
            } bind RekordboxDataProvider::class
            // Because the definition is typed as BackupRestorer, requesting
            // BackupRestoreServiceJvm directly does not resolve.
            module.single<BackupRestorer> {
                BackupRestoreServiceJvm(get<AppDatabase>())
            }
            module.single<BackupCreator> {
                TangleBackupManager(get<PreferencesRepository>(), get<AppDatabase>())
            }
            module.single<BackupTrigger> {
                // get<BackupCreator>() yields the TangleBackupManager defined just above.
                AutoBackupTrigger(get<PreferencesRepository>(), get<BackupCreator>())
            }
            // Consumers get the restarter only through the Restartable type.
            module.single<Restartable> {
                AppRestarter()
            }
        }
}
