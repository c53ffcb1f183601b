package com.velnoro.app.domain.sync

/** The per-type source lookup is [SourceResolver2]; some sync processors name it SourceResolver. */
typealias SourceResolver = SourceResolver2
