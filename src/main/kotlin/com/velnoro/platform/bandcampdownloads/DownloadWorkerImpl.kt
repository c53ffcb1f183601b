package com.velnoro.platform.bandcampdownloads

/** The desktop download worker that DI creates: one class with [BandcampDownloadMover]. */
typealias DownloadWorkerImpl = BandcampDownloadMover
