/*
 * A plain Exception subclass that carries only a message string.
 */
package com.velnoro.p3.platform.youtube.api

class YouTubeApiException(message: String) : Exception(message)
