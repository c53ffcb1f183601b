package com.velnoro.domain.playback.browsersession

import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.nio.file.Path

/** Where the saved browser sign-in lives. */
object BrowserSessionFactory {
    /** The session file under the app's data directory. */
    val sessionFile: Path
        get() = Path.of(TangleDirectoryResolver.tangleDataDir(), "browser-session.json")
}
