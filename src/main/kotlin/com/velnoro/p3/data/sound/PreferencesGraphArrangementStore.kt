package com.velnoro.p3.data.sound

import com.velnoro.domain.sound.ArrangementHolder
import com.velnoro.domain.sound.GraphArrangement
import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.withAppPrefix
import java.util.prefs.Preferences

/**
 * Remembers the last chosen graph arrangement across launches in the `graph` node under the
 * app's own preferences node.
 */
class PreferencesGraphArrangementStore : ArrangementHolder {
  private val preferences: Preferences =
    Preferences.userRoot().node(BuildBranch.withAppPrefix()).node("graph")

  override var arrangement: GraphArrangement
    get() {
    val stored = preferences.get(KEY_ARRANGEMENT, null)
    // A missing value, or a name matching no current entry, falls back to BY_LISTS.
    return GraphArrangement.entries.firstOrNull { it.name == stored } ?: GraphArrangement.BY_LISTS
  }
    set(arrangement) {
    // The choice is stored by enum name, so renaming an entry loses any saved value.
    preferences.put(KEY_ARRANGEMENT, arrangement.name)
  }

  private companion object {
    const val KEY_ARRANGEMENT = "arrangement"
  }
}
