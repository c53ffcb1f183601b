/*
 * Gives callers a Logger2 obtained from Logger2.create on each call.
 */
package com.velnoro.music.platform

import com.velnoro.p3.logging.Logger2

private fun defaultLogger(): Logger2 {
    return Logger2.create()
}

fun platformLogger(): Logger2 {
    return defaultLogger()
}
