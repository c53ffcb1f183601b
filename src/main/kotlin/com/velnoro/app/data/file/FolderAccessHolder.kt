/*
 * Builds one shared BookmarkStore on first access. It pairs a MacBookmarkBridge with a
 * folder_access preferences node under the app-prefixed user root and the sandbox-container check.
 */
package com.velnoro.app.data.file

import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.SandboxDetector
import com.velnoro.music.platform.withAppPrefix
import java.util.prefs.Preferences

object FolderAccessHolder {
    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first reads create only one store.
     */
    val folderAccess: BookmarkStore by lazy { createFolderAccess() }

    private fun createFolderAccess(): BookmarkStore {
        val bridge = MacBookmarkBridge()
        val prefs = Preferences.userRoot().node(BuildBranch.withAppPrefix()).node("folder_access")
        return BookmarkStore(bridge, prefs, SandboxDetector.isInSandboxContainer())
    }
}
