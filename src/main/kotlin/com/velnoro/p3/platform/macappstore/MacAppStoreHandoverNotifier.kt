package com.velnoro.p3.platform.macappstore

import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore

/**
 * Shows a one-time notice after the Mac App Store handover and moves an iTunes XML source
 * over to the iTunes source.
 */
class MacAppStoreHandoverNotifier(
    private val repository: SourceRepository,
    private val feedback: FeedbackStore,
    private val preferences: PreferenceStore = JavaPreferences,
) {
    /** Shows the handover notice stored in the preferences, if any, and removes it. */
    suspend fun runHandover() {
        val notice = preferences.getValue(AppStoreStrings.resolveBundleId(), "mac_app_store_handover.notice") ?: return
        // An unrecognised value returns before removal, so the notice stays and nothing is shown.
        val result = MacAppStoreLibraryHandover.Result.entries.firstOrNull { it.name == notice } ?: return
        // Removed before anything is shown, so the notice runs at most once, even for None.
        preferences.removeValue(AppStoreStrings.resolveBundleId(), "mac_app_store_handover.notice")
        if (result == MacAppStoreLibraryHandover.Result.None) return
        // Runs only after a real handover, and its result decides whether the last sentence is
        // added.
        val iTunesMigrated = migrateITunesSource()
        val message = buildList {
            add("Tangle brought over your library, sign-ins and settings from the Mac App Store version.")
            if (result == MacAppStoreLibraryHandover.Result.ReplacedOlderLibrary) {
                add("The library this Mac had before is saved as a backup in Settings → Database.")
            }
            if (iTunesMigrated) add("iTunes now syncs straight from the Music app.")
        }.joinToString(" ")
        feedback.showFeedback(
            Feedback(
                id = "mac-app-store-handover",
                title = "Your library is here",
                message = message,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Check,
            ),
        )
    }

    /**
     * Clears the root path of an iTunes file source that points at an XML file, then that of the
     * iTunes source if there is one. Returns whether such an XML source was found.
     */
    private suspend fun migrateITunesSource(): Boolean {
        val source = repository.getByType(SourceType.ITunesFile).firstOrNull()?.source
            as? Source.File.ITunesFile ?: return false
        // Only file sources whose path ends in .xml are migrated, and surrounding whitespace is
        // ignored.
        if (!source.rootPath.trim().endsWith(".xml", ignoreCase = true)) return false
        // An empty root path keeps the source record but drops the XML location.
        repository.upsert(source.copy(rootPath = ""))
        // The iTunes source may be absent, and the result is still true then.
        repository.getByType(SourceType.ITunes).firstOrNull()?.source
            ?.let { repository.updateRootPath(it.id, "") }
        return true
    }
}
