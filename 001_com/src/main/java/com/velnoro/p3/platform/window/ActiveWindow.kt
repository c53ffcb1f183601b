package com.velnoro.p3.platform.window

import java.awt.Window

object ActiveWindow {
    /**
     * Volatile so a window set on one thread is seen when another thread reads it.
     */
    @Volatile
    var window: Window? = null
}
