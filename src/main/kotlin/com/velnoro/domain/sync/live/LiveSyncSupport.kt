/*
 * Describes, for one source type, how its changes are detected and whether changes are pushed
 * back, undone or limited to additions, and turns that into a LiveSyncState. resolveAvailability
 * checks the flag key and detection mode first, then whether a needed browser extension is
 * connected, and only after that derives limits from the push, undo and add-only flags.
 */
package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.SourceType

data class LiveSyncSupport(
    val sourceType: SourceType,
    val flagKey: String?,
    val changeDetection: LiveChangeDetection,
    val pushesChanges: Boolean,
    val revertible: Boolean,
    val signalPreferenceKeys: Set<String> = emptySet(),
    val heavyListKinds: Set<PlatformListKind> = emptySet(),
    val addOnly: Boolean = false,
) {
    fun resolveAvailability(extensionConnected: Boolean): LiveSyncState =
        when {
            // This check must come before the plain null-key check below, or watcher sources
            // without a flag key would be reported as Unavailable.
            flagKey == null && changeDetection == LiveChangeDetection.Watcher -> LiveSyncState.OwnSettings
            flagKey == "files" -> LiveSyncState.OwnSettings
            // Reached only by null keys without watcher detection; the reason is picked from the
            // source type.
            flagKey == null -> LiveSyncState.Unavailable(unavailableReason())
            changeDetection == LiveChangeDetection.BrowserExtension &&
                !extensionConnected -> LiveSyncState.Unavailable(LiveSyncUnavailableReason.NeedsBrowserExtension)

            else -> {
                // AddOnly and NoUndo apply only when pushing. For example, pushesChanges=true,
                // addOnly=true and revertible=false gives Partial({AddOnly, NoUndo}), while
                // pushesChanges=false gives Partial({IncomingOnly}) whatever the other flags are.
                val limits = buildSet {
                    if (!pushesChanges) add(LiveSyncLimit.IncomingOnly)
                    if (pushesChanges && addOnly) add(LiveSyncLimit.AddOnly)
                    if (pushesChanges && !revertible) add(LiveSyncLimit.NoUndo)
                }
                if (limits.isEmpty()) LiveSyncState.Full else LiveSyncState.Partial(limits)
            }
        }

    private fun unavailableReason(): LiveSyncUnavailableReason =
        when (sourceType) {
            SourceType.SpotifyCsv -> LiveSyncUnavailableReason.OneTimeImport
            SourceType.ITunes -> LiveSyncUnavailableReason.ReadOnlyLibraryFile
            else -> LiveSyncUnavailableReason.NotApplicable
        }

    /** True when the source's changes are noticed at all (any detection but None). */
    fun supportsLive(): Boolean = changeDetection != LiveChangeDetection.None

    /**
     * A source without a flag key answers false here even if it polls.
     */
    fun usesPollingOrBrowserExtension(): Boolean =
        flagKey != null && changeDetection in setOf(
            LiveChangeDetection.Polling,
            LiveChangeDetection.BrowserExtension,
        )
}
