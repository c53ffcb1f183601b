package com.velnoro.app.platform.features

/** True only in the debug flavor. */
internal val isDebug: Boolean
    get() = currentFlavor() == AppFlavor.DEBUG
