/*
 * Turns a source type and list kind into a classification by looking up the catalog definition and
 * keeping its kind, capabilities and visibility.
 */
package com.velnoro.p3.domain.platformlist

import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Pure domain helper for resolving list classifications.
 */
object ListClassificationResolver {
    fun classify(sourceType: SourceType, urn: PlatformListKind): ListClassification {
        // An unknown kind falls back to the internal, unclassified default.
        val definition = PlatformListCatalog.findDefinition(sourceType, urn)
            ?: return ListClassification.DEFAULT
        return ListClassification(
            platformKind = definition.kind,
            capabilities = definition.defaultCapabilities,
            visibility = definition.visibility
        )
    }
}
