package com.velnoro.music.platform.opensubsonic

/** A non-2xx answer from the Funkwhale API, with the status kept for the caller to read. */
class FunkwhaleHttpError(val status: Int) : Exception("Funkwhale answered HTTP $status") {
    /** True for 401 and 403. */
    val isAuthFailure: Boolean get() = status == 401 || status == 403
}
