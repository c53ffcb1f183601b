package com.velnoro.app.platform.features

/** True only in the debug flavor. */
internal val isDebug: Boolean
    get() = currentFlavor() == AppFlavor.DEBUG

/** [isDebug] in the call form some callers use. */
@JvmName("isDebugFlavor")
internal fun isDebug(): Boolean = isDebug
