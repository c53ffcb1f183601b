package com.velnoro.platform.search.permalink

/**
 * The HTTP lookups that permalink resolution needs. Both calls return null on any failure.
 */
interface HttpPermalinkSource {
    /** Body of a GET on [url] with the query [params], or null on a failure or non-2xx status. */
    suspend fun fetchBody(url: String, params: Map<String, String> = emptyMap()): String?

    /** Target of a short or shared link, or null when it does not redirect. */
    suspend fun resolveRedirect(url: String): String?
}
