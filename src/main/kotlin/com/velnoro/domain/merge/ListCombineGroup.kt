/*
 * Groups list keys proposed for combining, with confidence and reasons.
 */
package com.velnoro.domain.merge

data class ListCombineGroup(
    val keys: List<String>,
    val confidencePercent: Int,
    val reasons: Set<ListCombineMatchReason>,
    val sharedTrackCount: Int,
) {
    /**
     * Keys joined with "|": keys [a, b] give "a|b".
     */
    val joinedKeys: String get() = keys.joinToString("|")
}
