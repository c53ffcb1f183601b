package com.velnoro.p3.platform.sync.collection

import io.ktor.client.statement.HttpResponse

/** Binds [baseUrl] to [block], giving a suspending call that takes no arguments. */
internal fun suspendHttpCall(
    block: suspend (baseUrl: String) -> HttpResponse,
    baseUrl: String,
): suspend () -> HttpResponse = { block(baseUrl) }
