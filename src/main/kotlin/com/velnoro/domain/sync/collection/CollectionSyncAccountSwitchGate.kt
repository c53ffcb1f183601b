package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.CollectionSyncRebaselineGate
import com.velnoro.data.sync.SyncStoreCleaner
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthStateService

/**
 * Holds collection sync while the local collection still belongs to another account than the
 * one signed in: the pending user is stored until the switch is resolved.
 */
class CollectionSyncAccountSwitchGate(
    private val preferences: PreferencesRepository,
    private val authState: AuthStateService,
    private val syncStoreCleaner: SyncStoreCleaner,
    private val rebaselineGate: CollectionSyncRebaselineGate?,
    private val cursor: CollectionSyncCursor,
    private val logger: Logger2,
) {
    fun isSwitchPending(): Boolean = !preferences.getAccountSwitchPendingUser().isNullOrBlank()
}
