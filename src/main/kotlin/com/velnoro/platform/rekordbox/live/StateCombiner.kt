/*
 * Packs the flag and status message into a pair, flag first.
 */
package com.velnoro.platform.rekordbox.live

internal fun enabledState(enabled: Boolean, statusMessage: String): Pair<Boolean, String> =
    enabled to statusMessage
