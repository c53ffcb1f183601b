package com.velnoro.p3.platform.macappstore

/** The Mac App Store library handover; its [Result] is stored by name as a one-time notice. */
object MacAppStoreLibraryHandover {
    enum class Result {
        None,
        ReplacedOlderLibrary,
    }
}
