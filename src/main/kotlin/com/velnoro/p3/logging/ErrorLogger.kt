package com.velnoro.p3.logging

/** The name the repair stores use for [AppLogger]. */
typealias ErrorLogger = AppLogger
