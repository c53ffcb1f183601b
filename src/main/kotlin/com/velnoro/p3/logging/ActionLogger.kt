package com.velnoro.p3.logging

/** [AppLogger] under the name that the action-log importers use. */
typealias ActionLogger = AppLogger
