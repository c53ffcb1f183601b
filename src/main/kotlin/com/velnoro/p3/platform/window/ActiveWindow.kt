/*
 * Shared, thread-visible slot for a window that FrameHelper tries first as the dialog parent.
 */
package com.velnoro.p3.platform.window

import java.awt.Window

object ActiveWindow {
    @Volatile
    @get:JvmName("currentWindow")
    var window: Window? = null

    fun getWindow(): Window? = window
}
