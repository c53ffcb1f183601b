package com.velnoro.p3.analytics

object AnalyticsFlags {
    /**
     * Global analytics flag.
     */
    var enabled: Boolean = false
        /**
         * Only this file can change it, and it starts false.
         */
        private set
}
