package com.velnoro.p3.logging

/** Another name callers use for [AppLogger]. */
typealias Logger = AppLogger
