package com.velnoro.domain.sync.collection

import com.velnoro.app.StartCommand
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.runBlocking

/**
 * The start commands of cloud collection sync: push and pull now, and the sync status. Both run
 * through the driver and orchestrator the Koin graph holds; the background sync itself is started with
 * [CollectionSyncDriver.start].
 */
val collectionSyncStartCommands: List<StartCommand> = listOf(
    StartCommand("collection-sync", "collection-sync") { koin, _, out ->
        val driver = koin.get<CollectionSyncDriver>()
        // The same gate as the background sync: enabled, signed in and a paid (or forced) tier.
        if (!driver.canSync()) error("Collection sync is off, signed out or not available on this tier")
        val changed = runBlocking { koin.get<CollectionSyncOrchestrator>().settle() }
        out.println(if (changed) "collection sync: pulled changes" else "collection sync: nothing new")
        printStatus(koin.get(), koin.get(), koin.get(), out)
    },
    StartCommand("collection-sync-status", "collection-sync-status") { koin, _, out ->
        printStatus(koin.get(), koin.get(), koin.get(), out)
    },
)

private fun printStatus(
    orchestrator: CollectionSyncOrchestrator,
    prefs: PreferencesRepository,
    outboxDao: OutboxDao,
    out: java.io.PrintStream,
) {
    val synced = runBlocking { orchestrator.isSynced() }
    val pending = runBlocking { outboxDao.count() }
    out.println("enabled=${prefs.isCollectionSyncEnabled()} synced=$synced cursor=${prefs.collectionSyncCursor} outbox=$pending")
}
