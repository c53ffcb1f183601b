/*
 * Returns the value with its NFC and NFD forms, deduplicated; plain ASCII yields one entry, blank
 * none.
 */
package com.velnoro.p3.platform.tangle

import java.text.Normalizer

fun normalizationVariants(value: String): List<String> {
    if (value.isBlank()) return emptyList()
    return listOf(
        value,
        Normalizer.normalize(value, Normalizer.Form.NFC),
        Normalizer.normalize(value, Normalizer.Form.NFD),
    ).distinct()
}
