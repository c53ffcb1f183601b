/*
 * Write failure carrying a wroteSomething flag, false unless the thrower sets it.
 */
package com.velnoro.platform.rekordbox.live

class RekordboxWriteException(
    message: String,
    cause: Throwable? = null,
    val wroteSomething: Boolean = false,
) : Exception(message, cause)
