@file:JvmName("SourceTypeFilter")

package com.velnoro.djlibrary.domain.core

/**
 * True only for Apple Music and Bandcamp sources.
 */
fun isAppleMusicOrBandcamp(type: SourceType): Boolean =
    when (type) {
        // Every other SourceType value, including any new one, falls through to false.
        SourceType.AppleMusic, SourceType.Bandcamp -> true
        else -> false
    }
