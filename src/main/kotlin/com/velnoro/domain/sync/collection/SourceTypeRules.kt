package com.velnoro.domain.sync.collection

/** The one set of source type rules; `isLocalSource` stands there. */
typealias SourceTypeRules = com.velnoro.djlibrary.domain.core.SourceTypeRules
