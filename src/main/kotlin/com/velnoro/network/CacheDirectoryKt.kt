package com.velnoro.network

import com.velnoro.p3.platform.tangle.TangleDirectoryResolver

/** Resolve the on-disk HTTP cache directory under the data directory, or null if there is none. */
fun resolveCacheDir(): String? =
    runCatching {
        // A failure resolving the data directory, or a blank path, yields null.
        val dataRoot = TangleDirectoryResolver.tangleDataDir().trim()
        if (dataRoot.isEmpty()) null else "$dataRoot/cache/http"
    }.getOrNull()
