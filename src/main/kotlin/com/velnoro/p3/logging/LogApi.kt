package com.velnoro.p3.logging

/** [AppLogger] under the name that the Tangle session code uses. */
typealias LogApi = AppLogger
