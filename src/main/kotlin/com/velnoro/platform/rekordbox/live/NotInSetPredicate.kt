/*
 * Suspend predicate that passes only when the set lacks the value.
 */
package com.velnoro.platform.rekordbox.live

internal class NotInSetPredicate(
  private val value: Long,
) : suspend (Set<Long>) -> Boolean {
  override suspend operator fun invoke(p1: Set<Long>): Boolean = !p1.contains(value)

}
