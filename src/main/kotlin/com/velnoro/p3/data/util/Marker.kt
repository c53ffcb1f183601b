package com.velnoro.p3.data.util

/**
 * The one Marker class (the left side of `Either`), under the name that the DI module imports.
 */
typealias Marker = com.velnoro.djlibrary.domain.core.Marker
