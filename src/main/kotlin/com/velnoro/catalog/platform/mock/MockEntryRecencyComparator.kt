package com.velnoro.catalog.platform.mock

/** Orders mock entries added most-recently-first. */
public class MockEntryRecencyComparator : Comparator<MockEntry> {
  /**
   * The arguments are swapped, so a larger addedAtMs sorts first; equal timestamps compare as 0.
   */
  override fun compare(a: MockEntry, b: MockEntry): Int =
    compareValues(b.addedAtMs, a.addedAtMs)
}
