/*
 * Copies count, h1 and h2 into CollectionDigests.Value so the totals can be added together.
 */
package com.velnoro.p3.api.sync

import com.velnoro.p3.api.sync.CollectionDigests.Value

fun CollectionDigestValue.toDigestValue(): Value = Value(count, h1, h2)

fun CollectionDigestNode.toDigestValue(): Value = Value(count, h1, h2)
