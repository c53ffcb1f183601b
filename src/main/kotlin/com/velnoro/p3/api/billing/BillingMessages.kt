package com.velnoro.p3.api.billing

object BillingMessages {
    // User-facing billing copy that needs more than static English.

    private val monthAbbrev = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /**
     * Format an ISO date/datetime (only the date part is used) as
     * `28 Jun 2026`. Returns null when the input is null or blank; input that
     * cannot be parsed comes back as its first ten characters.
     */
    fun formatPeriodEnd(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        // Keeps only the date of a datetime, e.g. "2026-06-28T10:00:00Z" becomes "2026-06-28".
        val datePart = iso.take(10)
        val parts = datePart.split("-")
        if (parts.size != 3) return datePart
        val (year, monthStr, dayStr) = parts
        // Months 1 to 12 map to indices 0 to 11; anything else returns the raw date part.
        val month = monthStr.toIntOrNull()?.minus(1)?.takeIf { it in monthAbbrev.indices }
            ?: return datePart
        // Day is printed without padding, so "05" gives "5 Jun 2026". The year is passed through as
        // is.
        val day = dayStr.toIntOrNull() ?: return datePart
        val mon = monthAbbrev.getOrNull(month) ?: return datePart
        return "$day $mon $year"
    }

    /** `Subscribed until <date>` from an ISO period-end, or null if no date. */
    fun subscribedUntil(iso: String?): String? =
        formatPeriodEnd(iso)?.let { "Subscribed until $it" }

    /** Cancelled confirmation carrying the access period-end into the sentence. */
    fun cancelledMessage(iso: String?): String {
        val date = formatPeriodEnd(iso)
        val perksLine = if (date == null) {
            "Your perks stay until the end of this billing period."
        } else {
            "Your perks stay until $date."
        }
        return "You’ve cancelled your support. $perksLine"
    }

    /** This account is already a Tangle backer. */
    fun alreadySubscribedMessage(periodEnd: String? = null): String {
        // Input that cannot be parsed still yields text, because formatPeriodEnd returns its first ten
        // characters.
        val until = subscribedUntil(periodEnd)
        return if (until == null) {
            "This account already has a Tangle subscription."
        } else {
            "This account already has a Tangle subscription. $until."
        }
    }
}
