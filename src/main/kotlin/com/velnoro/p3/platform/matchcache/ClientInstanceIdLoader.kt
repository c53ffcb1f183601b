/*
 * Returns the client instance id from the DAO's get-or-create lookup, passing it a freshly
 * generated UUID as the candidate on every call.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.data.room.daos.ObservationClientStateDao
import com.velnoro.platform.spotify.api.AuthApiUtils

class ClientInstanceIdLoader(
    private val observationClientStateDao: ObservationClientStateDao,
) {
    suspend fun fetchClientInstanceId(): String {
        return observationClientStateDao.getOrCreateClientInstanceId(AuthApiUtils.newUuid())
    }
}
