package com.velnoro.p3.util

/** [com.velnoro.p3.logging.AppLogger] under the name that the util importers use. */
typealias Logger = com.velnoro.p3.logging.AppLogger
