package com.velnoro.p3.domain.playback.audio

import java.io.File
import javax.sound.sampled.AudioInputStream

/** Result of [openAudio] / [openAudioWithExtension].  The [tempFile], when non-null, is
 * the temp copy the decoded stream reads from, so the caller owns its lifetime and deletes it
 * after the stream. */
data class OpenedAudioInputStream(
    val stream: AudioInputStream,
    val tempFile: File? = null,
)
