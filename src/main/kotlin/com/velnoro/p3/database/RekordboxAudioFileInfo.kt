/*
 * Carries bit rate, bit depth, sample rate and optional artwork bytes.
 */
package com.velnoro.p3.database

data class RekordboxAudioFileInfo(
    val bitRate: Int,
    val bitDepth: Int,
    val sampleRate: Int,
    val artwork: ByteArray?,
)
