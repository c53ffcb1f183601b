package com.velnoro.data.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.domain.sync.collection.CollectionSelector
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager

/**
 * Captures local mutations only when sync is enabled and either the signed-in
 * collection needs a cloud sync allowance or, when signed out, a signed-out
 * sync owner is recorded.
 */
class MutationCaptureGate(
    private val PreferencesRepository: PreferencesRepository,
    private val authState: AuthStateService,
    private val syncAllowance: EntitlementManager,
    private val collectionSelector: CollectionSelector,
) : LocalMutationCapture {
    override fun shouldCaptureLocalMutations(): Boolean {
        if (!PreferencesRepository.isAutoSyncEnabled()) return false
        // Any auth state other than SignedIn or SignedOut never captures.
        return when (authState.state.value) {
            is AuthState.SignedIn ->
                syncAllowance.isPaidOrForced(collectionSelector.paidOverride)
            AuthState.SignedOut -> PreferencesRepository.getSignedOutSyncOwner() != null
            else -> false
        }
    }

    override fun resetCapture() {
        // This only ever sets the flag to true, writing just when it is unset, and never clears it
        // despite the method's name.
        if (!PreferencesRepository.hasLocalMutations()) {
            PreferencesRepository.setHasLocalMutations(true)
        }
    }
}
