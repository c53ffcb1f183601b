package com.velnoro.djlibrary.domain.core

// Case-insensitive match on the type name; unknown names map to Int.MAX_VALUE
fun findSourceTypeId(typeName: String): Int {
    // Whitespace around typeName is trimmed before comparing, so padded input still matches.
    return SourceType.entries
        .firstOrNull { it.name.equals(typeName.trim(), ignoreCase = true) }
        ?.id ?: Int.MAX_VALUE
}
