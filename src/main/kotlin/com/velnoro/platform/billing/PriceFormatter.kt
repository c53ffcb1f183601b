package com.velnoro.platform.billing

/**
 * Formats an amount in currency minor units: a euro sign for EUR, otherwise the upper-case
 * currency code as a prefix. Whole amounts drop the decimals.
 */
fun formatContribution(amountMinor: Long, currency: String): String {
    val whole = amountMinor / 100
    val cents = amountMinor % 100
    // 1250 gives 12.50, 1205 pads to 12.05, and 1200 shows as 12.
    val amount = if (cents == 0L) whole.toString() else "$whole.${cents.toString().padStart(2, '0')}"
    // Upper-casing lets "eur" match the euro case.
    val code = currency.uppercase()
    return when (code) {
        "EUR" -> "\u20ac$amount"
        else -> "$code $amount"
    }
}
