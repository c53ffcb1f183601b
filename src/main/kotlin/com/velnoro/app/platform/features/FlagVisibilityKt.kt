package com.velnoro.app.platform.features

/**
 * A flag is shown when forced, when its visibility is enabled, or outside debug builds when it
 * is enabled by default.
 */
fun shouldShow(
    forceShow: Boolean,
    enableVisibility: Boolean,
    isDebug: Boolean,
    enableByDefault: Boolean,
): Boolean {
    if (forceShow) return true
    if (enableVisibility) return true
    // enableByDefault only counts outside debug builds. In debug builds, only forceShow or
    // enableVisibility can show a flag.
    if (!isDebug && enableByDefault) return true
    return false
}
