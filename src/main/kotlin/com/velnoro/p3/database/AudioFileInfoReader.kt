/*
 * Holds readAudioInfo as a function value that may yield null info.
 */
package com.velnoro.p3.database

internal val audioFileInfoReader: (String) -> RekordboxAudioFileInfo? = ::readAudioInfo
