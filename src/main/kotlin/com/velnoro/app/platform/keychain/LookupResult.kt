/*
 * Models how a browser session lookup ended: a session was found, there is none, or lookup is
 * unavailable.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.BrowserSessionResponse

sealed interface LookupResult {
    data class Found(val session: BrowserSessionResponse) : LookupResult

    data object None : LookupResult

    data object Unavailable : LookupResult
}
