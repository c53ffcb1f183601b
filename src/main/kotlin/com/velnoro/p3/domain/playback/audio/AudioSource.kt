/*
 * Describes a seekable audio input with a known frame count and format, readable from any frame.
 */
package com.velnoro.p3.domain.playback.audio

import java.io.Closeable
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream

interface AudioSource : Closeable {
    val frameLength: Long
    val format: AudioFormat

    fun openAt(position: Long): AudioInputStream
}
