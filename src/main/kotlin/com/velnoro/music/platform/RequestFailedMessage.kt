/*
 * Log text for a failed attempt, built on invoke from a one-based attempt number and the exception
 * message.
 */
package com.velnoro.music.platform

class RequestFailedMessage(
  private val attempt: Int,
  private val exception: Exception
) : () -> String {
  fun buildMessage(): String {
    return "Request failed (attempt ${attempt + 1}): ${exception.message}"
  }
  override fun invoke(): String = buildMessage()
}
