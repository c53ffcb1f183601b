package com.velnoro.platform.auth

/**
 * Global switch for OAuth feature paths; off by default.
 */
object AuthFeatureFlags {
    /**
     * Only code inside this object can change it; elsewhere it is read-only.
     */
    var enabled: Boolean = false
        private set
}
