/*
 * Log text for a non-success HTTP reply, built only when invoked as a () -> String, with a
 * one-based attempt number.
 */
package com.velnoro.music.platform

import io.ktor.client.statement.HttpResponse

class NonSuccessResponseMessage(
  private val attempt: Int,
  private val url: String,
  private val response: HttpResponse,
  private val body: String
) : () -> String {
  fun buildMessage(): String {
    return "Non-success response (attempt=${attempt + 1}) url='$url' status='${response.status}' body='$body'"
  }
  override fun invoke(): String = buildMessage()
}
