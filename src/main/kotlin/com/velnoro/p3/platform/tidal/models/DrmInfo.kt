package com.velnoro.p3.platform.tidal.models

/** DRM protection info of a track manifest; one type with [TidalDrmData]. */
typealias DrmInfo = TidalDrmData
