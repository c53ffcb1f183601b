/*
 * Keeps the newest log text in one file and shifts older text into numbered files once the limit
 * would be passed. The current file's text is cached in pending, so append and rotate need not
 * reread it.
 */
package com.velnoro.p3.logging

import com.velnoro.app.data.file.ensureDirectory
import com.velnoro.app.data.file.fileExists
import com.velnoro.app.data.file.readTextFile
import com.velnoro.app.data.file.writeTextFile

class RotatingLogFile(
  directory: String,
  baseFileName: String,
  private val maxFileBytes: Int,
  private val fileCount: Int,
) {
  /**
   * Slot 0 is base.log and slot N is base.log.N; a fileCount below 1 still gives one file.
   */
  private val files = (0 until fileCount.coerceAtLeast(1)).map { index ->
    java.io.File(directory, if (index == 0) "$baseFileName.log" else "$baseFileName.log.$index").path
  }

  init {
    ensureDirectory(directory)
  }

  private var pending: String = readFileSafely(files[0])

  fun append(lines: List<String>) {
    if (lines.isEmpty()) return

    val next = StringBuilder(pending)
    lines.forEach { line ->
      val entry = "$line\n"
      // With maxFileBytes 10, 9 stored chars plus a 3-char entry make 12, so rotation happens
      // first; an entry going into an empty buffer is kept even when it alone exceeds the limit.
      if (next.isNotEmpty() && next.length + entry.length > maxFileBytes) {
        pending = next.toString()
        writeTextFile(files[0], pending)
        rotate()
        next.setLength(0)
        next.append(pending)
      }
      next.append(entry)
    }
    pending = next.toString()
    writeTextFile(files[0], pending)
  }

  // Shifts every file one slot towards the oldest and empties the current one.
  private fun rotate() {
    for (i in files.lastIndex downTo 1) {
      val src = files[i - 1]
      val dst = files[i]
      // Slot 0 is read from pending, which holds what was just written; the oldest slot's text is
      // overwritten.
      val source = if (i - 1 == 0) pending else readFileSafely(src)
      writeTextFile(dst, source)
    }
    pending = ""
    writeTextFile(files[0], pending)
  }

  private fun readFileSafely(path: String): String =
    if (fileExists(path)) runCatching { readTextFile(path) }.getOrDefault("") else ""

  companion object
}
