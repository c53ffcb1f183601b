/*
 * Picks a connection choice for a Rekordbox library: the provider summarizes its master.db, and
 * the summary's library id and track ids go to the connection guard, whose answer is returned.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.p3.domain.sync.connect.ConnectedUser
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.ConnectionRequest
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider

class RekordboxConnectionChooser(
    private val reader: RekordboxDataProvider,
    private val connectionRepository: SourceConnectionGuard,
) {
    suspend fun chooseConnection(libraryRootPath: String): ConnectionChoice {
        // With no summary there is nothing to send, so Connect is returned directly.
        val summary = reader.summarize(masterDbPath(libraryRootPath)) ?: return ConnectionChoice.Connect
        return connectionRepository.connect(
            ConnectionRequest(
                type = SourceType.Rekordbox,
                user = ConnectedUser(
                    id = summary.libraryId,
                    displayName = null,
                ),
                existingIds = summary.trackIds,
            ),
        )
    }

    /**
     * Trailing slashes are trimmed, so "/lib/" gives "/lib/master.db"; backslashes are kept.
     */
    private fun masterDbPath(libraryRootPath: String): String = "${libraryRootPath.trimEnd('/')}/master.db"
}
