/*
 * Holds the fixed headers that openConnection sets on each connection, presenting the client as a
 * desktop browser that accepts JSON or text.
 */
package com.velnoro.network

/**
 * Browser-like request headers sent with every request.
 */
object BrowserHeaders {
    val headers: List<Pair<String, String>> = listOf(
        "User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        "Accept" to "application/json, text/plain, */*",
        "Accept-Language" to "en-US,en;q=0.9"
    )
}
