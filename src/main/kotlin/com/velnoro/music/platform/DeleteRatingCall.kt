/*
 * Deletes one of the user's ratings by building the ratings URL from the type and URL-encoded id,
 * then sending it through the client's fetchWithRetry with a builder that sets the DELETE method
 * and user headers, and returning the raw HttpResponse.
 */
package com.velnoro.music.platform

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter

private class DeleteRatingCall(
  private val platform: AppleMusicPlatform,
  private val ratingType: String,
  private val ratingId: String,
  private val developerToken: String,
  private val userToken: String
) {

  suspend fun deleteRating(): HttpResponse {
    val client = platform.client
    // Only ratingId is URL-encoded: type "songs" and id "a b" give ".../ratings/songs/a%20b".
    val url = listOf(
      "https://api.music.apple.com/v1/me/ratings/",
      ratingType,
      "/",
      ratingId.encodeURLParameter()
    ).joinToString(separator = "")

    // The lambda hands its receiver to configureDelete, so the method and headers land on the
    // builder fetchWithRetry supplies.
    return client.fetchWithRetry<HttpResponse>(url) { configureDelete(platform, developerToken, userToken, this) }
  }

  private fun configureDelete(
    platform: AppleMusicPlatform,
    developerToken: String,
    userToken: String,
    builder: HttpRequestBuilder
  ) {
    // A DELETE with user headers and no body.
    builder.method = HttpMethod.Delete
    // Both tokens are only forwarded here.
    platform.applyUserHeaders(developerToken, userToken, builder)
  }
}
