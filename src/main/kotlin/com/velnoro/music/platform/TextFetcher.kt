/*
 * Suspending text fetch by URL, with or without an API base; the result may be null.
 */
package com.velnoro.music.platform

interface TextFetcher {
  suspend fun fetch(url: String): String?
  suspend fun fetchWithKey(url: String, apiBase: String): String?
}
