/*
 * Predicate with no inputs that always returns false.
 */
package com.velnoro.platform.rekordbox.live

internal fun isAlwaysFalse(): Boolean = false
