/*
 * Compares two tags' capabilities only when their platformListKind matches; differing kinds return
 * false.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Tag

object TagDiffs {
fun hasCapabilityChange(old: Tag, new: Tag): Boolean {
    if (old.platformListKind != new.platformListKind) {
        return false
    }
    return old.capabilities != new.capabilities
}
}
