package com.velnoro.p3.platform.applemusic.mapping

import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger

private fun logger(): Logger = Logger.create()

/** The logger of the Apple Music sync. */
internal val appleMusicLog: Logger get() = logger()

/**
 * True for tags of the Apple Music library kind (such as Favorite Songs),
 * except the "apple-music-library" entry itself.
 */
internal fun isRegularPlaylist(playlist: Tag): Boolean = playlist.platformListKind == PlatformListKinds.appleMusicLibrary && playlist.id != "apple-music-library"
