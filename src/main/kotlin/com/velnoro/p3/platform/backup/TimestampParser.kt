/*
 * Turns backup file names of the form tangle_[manual_]YYYY_MM_DD_HH_MM_SS, with an optional
 * extension, into a ParsedTimestamp that orders by time and renders as a display label. Names that
 * do not match, or whose fields are out of range, yield null.
 */
package com.velnoro.p3.platform.backup

object TimestampParser {
 private val pattern = Regex(
  """^tangle_(manual_)?(\d{4})_(\d{2})_(\d{2})_(\d{2})_(\d{2})_(\d{2})(?:\.[A-Za-z0-9]+)?$"""
 )

 fun parse(fileName: String): ParsedTimestamp? {
  val match = pattern.matchEntire(fileName) ?: return null
  // An unmatched optional group yields an empty string here, so names without manual_ count as
  // automatic.
  val isManual = match.groupValues.getOrNull(1) == "manual_"
  val year = match.groupInt(2) ?: return null
  val month = match.groupInt(3) ?: return null
  val day = match.groupInt(4) ?: return null
  val hour = match.groupInt(5) ?: return null
  val minute = match.groupInt(6) ?: return null
  val second = match.groupInt(7) ?: return null
  if (year !in 1970..9999) return null
  if (month !in 1..12) return null
  // The day is only checked against 1..31, not against the month's length.
  if (day !in 1..31) return null
  if (hour !in 0..23) return null
  if (minute !in 0..59) return null
  if (second !in 0..59) return null

  return ParsedTimestamp(year, month, day, hour, minute, second, isManual)
 }

 data class ParsedTimestamp(
  val year: Int,
  val month: Int,
  val day: Int,
  val hour: Int,
  val minute: Int,
  val second: Int,
  val isManual: Boolean
 ) : Comparable<ParsedTimestamp> {
  /**
   * The manual flag takes no part in ordering, so a manual and an automatic backup from the same
   * second compare as equal.
   */
  override fun compareTo(other: ParsedTimestamp): Int = compareValuesBy(
   this,
   other,
   ParsedTimestamp::year,
   ParsedTimestamp::month,
   ParsedTimestamp::day,
   ParsedTimestamp::hour,
   ParsedTimestamp::minute,
   ParsedTimestamp::second
  )

  fun format(): String {
   val mm = month.toString().padStart(2, '0')
   val dd = day.toString().padStart(2, '0')
   val hh = hour.toString().padStart(2, '0')
   val min = minute.toString().padStart(2, '0')
   // Seconds are left out of the label, and manual backups get a trailing " (Manual)".
   val prefix = if (isManual) " (Manual)" else ""
   return "${year.toString().padStart(4, '0')}/$mm/$dd - $hh:$min$prefix"
  }
 }

 private fun MatchResult.groupInt(index: Int): Int? = groupValues.getOrNull(index)?.toIntOrNull()
}
