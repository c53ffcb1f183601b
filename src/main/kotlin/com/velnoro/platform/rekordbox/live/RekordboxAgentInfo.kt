/*
 * Connection details for a running agent, plus a derived version pair.
 */
package com.velnoro.platform.rekordbox.live

data class RekordboxAgentInfo(
    val agentPid: Long,
    val port: Int,
    val dbPath: String,
    val userAgent: String,
    val rekordboxVersion: String?,
    val agentVersion: String?,
    val agentAppPath: String?
) {
    /**
     * Null unless both versions were read; one missing value drops the pair.
     */
    val versions: RekordboxAgent? =
        if (rekordboxVersion != null && agentVersion != null)
            RekordboxAgent(rekordbox = rekordboxVersion, agent = agentVersion)
        else null
}
