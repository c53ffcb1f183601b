/*
 * Marks online-service sources Unauthorised so they need a reconnect, either after a probe reports
 * the OAuth grant Revoked or when a caller reports an unauthorised sync. reconnectAll probes each
 * online-service type in turn; reconnectIfRevoked hands the first stored source of a revoked type,
 * disabled ones included, to markUnauthorised, which logs and writes the status through the
 * repository.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourceTypes
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.OAuthGrantStatus

/** Watches for revocation of a service's OAuth grant and marks the matching source for reconnect. */
class ReconnectCoordinator(
    private val repository: SourceRepository,
    private val grantProbe: OAuthGrantChecker,
) {

    suspend fun reconnectAll() {
        val types = SourceType.all().filter(SourceTypes::isOnlineService)
        for (type in types) {
            reconnectIfRevoked(type)
        }
    }

    suspend fun reconnectIfRevoked(type: SourceType) {
        // Other types return before any probe is made.
        if (!SourceTypes.isOnlineService(type)) return
        val status = grantProbe.checkOAuthGrantStatus(type)
        // Any status other than Revoked leaves the source untouched.
        if (status != OAuthGrantStatus.Revoked) return
        Logger2.get().info(TAG) { probeStatusMessage(type, status) }
        reconnectFirstSource(type)
    }

    private suspend fun reconnectFirstSource(type: SourceType) {
        // Only the first source of the type is marked; with none stored, nothing happens.
        val source = repository.getByTypeIncludingDisabled(type).firstOrNull()?.source
            ?: return
        markUnauthorised(source)
    }

    suspend fun markUnauthorised(source: Source) {
        if (!SourceTypes.isOnlineService(source.type)) return
        Logger2.get().info(TAG) { unauthorisedMessage(source) }
        repository.updateStatusAndDate(source.id, SourceStatus.Unauthorised)
    }

    private fun probeStatusMessage(type: SourceType, status: OAuthGrantStatus): String =
        "Marking ${type.name} reconnect-needed after grant probe status=$status"

    private fun unauthorisedMessage(source: Source): String =
        "Marking ${source.type.name} reconnect-needed after unauthorized sync"

    private companion object {
        private const val TAG = "PlatformGrantReconnect"
    }
}
