/*
 * Queues formatted log lines and writes them to rotating files from a background coroutine,
 * passing each call first to an optional Logger2. Logging methods offer lines to a bounded channel
 * without blocking. The worker launched in the given scope writes them in batches and pauses
 * between writes; close cancels the worker before writing the leftovers itself.
 */
package com.velnoro.p3.logging

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

class AsyncFileLogger(
  directory: String,
  baseFileName: String = "app",
  maxFileBytes: Int = 256_000,
  fileCount: Int = 8,
  scope: CoroutineScope,
  private val delegate: Logger2? = null,
  private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
  private val flushIntervalMs: Duration = DEFAULT_FLUSH_INTERVAL,
  private val batchSize: Int = 256,
) : Logger2 {

  private val file = RotatingLogFile(directory, baseFileName, maxFileBytes, fileCount)
  // Holds at most 1024 lines; when it is full a new line pushes out the oldest, so trySend in
  // write never suspends or fails for lack of room.
  private val queue = Channel<String>(capacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  // Launched during construction, so it must stay declared after file and queue, which flush
  // reads.
  private val worker: Job = scope.launch { flush() }

  // Takes every line queued at this moment without suspending; an empty queue gives an empty list.
  fun drain(): List<String> = buildList {
    while (true) {
      queue.tryReceive().getOrNull()?.let(::add) ?: break
    }
  }

  // Writes what is still queued before the program exits; the worker stops first, so the file keeps one writer.
  fun close() = runBlocking {
    worker.cancelAndJoin()
    runCatching { file.append(drain()) }
  }

  private suspend fun flush() {
    val batch = ArrayList<String>(batchSize)
    while (true) {
      // Suspends until a line is queued, so an idle logger does no writes.
      val line = queue.receiveCatching().getOrNull() ?: break
      batch += line
      while (batch.size < batchSize) {
        queue.tryReceive().getOrNull()?.let(batch::add) ?: break
      }
      // A failed write is swallowed and that batch is not retried, which keeps the worker running.
      runCatching { file.append(batch) }
      batch.clear()
      // Lines that arrive during this wait are written together in the next batch.
      delay(flushIntervalMs)
    }
  }

  private fun write(level: String, tag: String, message: String) {
    queue.trySend("${clock()} $level/$tag: $message")
  }

  override fun info(tag: String, message: String) {
    delegate?.info(tag, message)
    write("I", tag, message)
  }

  override fun info(tag: String, message: () -> String) {
    // The message is built once, and the same value goes to both the delegate and the file.
    val value = message()
    delegate?.info(tag) { value }
    write("I", tag, value)
  }

  override fun warn(tag: String, message: String) {
    delegate?.warn(tag, message)
    write("W", tag, message)
  }

  override fun warn(tag: String, message: () -> String) {
    val value = message()
    delegate?.warn(tag) { value }
    write("W", tag, value)
  }

  override fun error(tag: String, message: String) {
    delegate?.error(tag, message)
    write("E", tag, message)
  }

  override fun error(tag: String, message: () -> String) {
    val value = message()
    delegate?.error(tag) { value }
    write("E", tag, value)
  }

  override fun errorWithThrowable(tag: String, message: String, e: Throwable) {
    delegate?.errorWithThrowable(tag, message, e)
    write("E", tag, "$message :: ${e.stackTraceToString()}")
  }

  override fun errorWithThrowable(tag: String, e: Throwable, message: () -> String) {
    val value = message()
    delegate?.errorWithThrowable(tag, e) { value }
    write("E", tag, "$value :: ${e.stackTraceToString()}")
  }

  companion object {
    private val DEFAULT_FLUSH_INTERVAL = 2.seconds
  }
}
