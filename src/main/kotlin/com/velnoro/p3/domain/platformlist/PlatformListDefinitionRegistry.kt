/*
 * Holds one source type's list definitions and checks at construction that no kind repeats. It
 * answers lookups by kind and whether lists can be created on the platform.
 */
package com.velnoro.p3.domain.platformlist

import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.SourceType

data class PlatformListDefinitionRegistry(
    val sourceType: SourceType,
    val supportsSync: Boolean,
    val definitions: List<PlatformListDefinition>
) {
    init {
        // Duplicate kinds throw IllegalArgumentException, so findDefinition's first match is also
        // the only match.
        require(definitions.map { it.kind }.distinct().size == definitions.size) {
            "List kinds must be unique within the $sourceType registry"
        }
    }

    fun findDefinition(kind: PlatformListKind): PlatformListDefinition? {
        return definitions.firstOrNull { it.kind == kind }
    }

    fun canCreateOnPlatform(): Boolean {
        // Without sync support this is false even when a creation target exists, and an empty
        // definition list also gives false.
        return supportsSync && definitions.any { definition ->
            definition.isCreationTarget || definition.defaultCapabilities.canWriteToPlatform
        }
    }
}
