package com.velnoro.p3.domain.platformlist

import com.velnoro.djlibrary.domain.core.ListCapabilities
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.PlatformListKinds

/**
 * Platform list classification metadata.
 *
 * This is platform-agnostic and only describes what a list *is* and what a
 * source declares it can do with that list.
 */
data class ListClassification(
    val platformKind: PlatformListKind,
    val capabilities: ListCapabilities,
    val visibility: ListVisibility
) {
    companion object {
        /**
         * Fallback used when a source has no definition for a list kind. It grants
         * ListCapabilities.FULL but stays Internal, so such lists are not shown as user lists.
         */
        val DEFAULT = ListClassification(
            platformKind = PlatformListKinds.internalUnclassified,
            capabilities = ListCapabilities.FULL,
            visibility = ListVisibility.Internal
        )
    }
}
