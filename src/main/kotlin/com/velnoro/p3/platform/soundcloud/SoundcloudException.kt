/*
 * Exception type for SoundCloud failures, carrying only a message string.
 */
package com.velnoro.p3.platform.soundcloud

class SoundcloudException(message: String) : Exception(message)
