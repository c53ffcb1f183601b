/*
 * Decides whether a source instance is hidden by combining a hidden flag and reason set by sync
 * with a user override; the companion builds the default and disconnected states.
 */
package com.velnoro.djlibrary.domain.core

data class SourceInstanceVisibility(
    val syncHidden: Boolean = false,
    val syncReason: SyncVisibilityReason? = null,
    val userOverride: UserVisibilityOverride = UserVisibilityOverride.None,
) {
    /**
     * A user override takes precedence, so ForceShown shows a source even when sync hid it; only
     * None defers to syncHidden.
     */
    val isHidden: Boolean
        get() = when (userOverride) {
            UserVisibilityOverride.ForceHidden -> true
            UserVisibilityOverride.ForceShown -> false
            UserVisibilityOverride.None -> syncHidden
        }

    companion object {
        fun defaults() = SourceInstanceVisibility()

        // A connected source gets the defaults; otherwise it is hidden by sync as disconnected.
        fun forSyncHidden(connected: Boolean) =
            if (connected) {
                defaults()
            } else {
                SourceInstanceVisibility(
                    syncHidden = true,
                    syncReason = SyncVisibilityReason.PlatformDisconnected,
                )
            }
    }
}
