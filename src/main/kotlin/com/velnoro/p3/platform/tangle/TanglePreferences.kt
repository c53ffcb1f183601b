/*
 * Keeps the Tangle root in the per-user java.util.prefs node named by BuildBranch.withAppPrefix().
 * Reads and writes trim the value, and blanks count as unset.
 */
package com.velnoro.p3.platform.tangle

import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.withAppPrefix
import java.util.prefs.Preferences

/**
 * Persists user-configured Tangle data directory preferences.
 *
 * Values are stored under both `tangleRoot` and `tangle_root`; `tangleRoot` is read first.
 */
object TanglePreferences {
    private val prefs =
        Preferences.userRoot().node(
            BuildBranch.withAppPrefix(),
        )

    var tangleRoot: String?
        get() {
            // A blank tangleRoot falls through to tangle_root, so " " under tangleRoot and "/x"
            // under tangle_root reads as "/x".
            return prefs.get("tangleRoot", null)?.trim()?.takeIf { it.isNotBlank() }
                ?: prefs.get("tangle_root", null)?.trim()?.takeIf { it.isNotBlank() }
        }
        set(value) {
            val trimmed = value?.trim().orEmpty()
            // Null or blank removes both keys, so an old tangle_root cannot come back through the
            // fallback in the getter.
            if (trimmed.isBlank()) {
                prefs.remove("tangleRoot")
                prefs.remove("tangle_root")
            } else {
                prefs.put("tangleRoot", trimmed)
                prefs.put("tangle_root", trimmed)
            }
        }
}
