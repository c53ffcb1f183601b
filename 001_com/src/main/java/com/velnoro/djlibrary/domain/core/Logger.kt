package com.velnoro.djlibrary.domain.core

/** The app logger, under the name that platform clients import from this package. */
typealias Logger = com.velnoro.p3.logging.AppLogger
