package com.velnoro.p3.platform.keychain

import com.velnoro.p3.api.keychain.KeychainPlatform

/** Orders map entries by the sort key of their platform. */
class KeyComparator<T> : Comparator<Map.Entry<KeychainPlatform, T>> {
    override fun compare(
        o1: Map.Entry<KeychainPlatform, T>,
        o2: Map.Entry<KeychainPlatform, T>
    ): Int =
        compareValues(o1.key.sortKey(), o2.key.sortKey())
}
