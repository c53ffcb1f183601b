package com.velnoro.platform.rekordbox.live

/**
 * A rekordbox and agent identifier pair.
 */
data class RekordboxAgent(private val rekordbox: String, private val agent: String) {
    /** Both parts joined by '|'; [parse] reads it back. */
    fun key(): String = "$rekordbox|$agent"
    /**
     * For display only. Store and compare with key(), which parse reads back.
     */
    override fun toString(): String = "rekordbox $rekordbox (agent $agent)"
    companion object {
        fun parse(s: String?): RekordboxAgent? {
            if (s == null) return null
            val parts = s.split('|')
            // A part containing '|' yields more than two pieces, so parsing "a|b|c" returns null.
            return if (parts.size == 2 && parts.none { it.isBlank() }) RekordboxAgent(parts[0], parts[1]) else null
        }
    }
}
