package com.velnoro.p3.logging

/** The name most callers use for [AppLogger]. */
typealias Logger2 = AppLogger
