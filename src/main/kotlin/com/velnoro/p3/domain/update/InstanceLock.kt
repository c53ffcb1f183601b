package com.velnoro.p3.domain.update

import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

// Exclusive file lock for a single running instance. The channel is kept open
// so the lock stays held.
class InstanceLock {
    /**
     * Set only when a lock is granted. This class never closes it, so the lock lasts as long as
     * the process.
     */
    private var lockChannel: FileChannel? = null

    // Waits up to `timeout` for the OS file lock at `<root>/instance.lock`
    // (falling back to a hashed, home-relative path if the filesystem doesn't
    // support locking) to be granted exclusively.
    // Returns true once granted, false otherwise.
    fun tryAcquire(root: Path, timeout: Duration): Boolean =
        try {
            acquireWithTimeout(root.resolve("instance.lock"), timeout)
        } catch (error: IOException) {
            // Any other I/O failure, such as a permission error, means "not acquired", and the
            // fallback path is not tried.
            if (!isLockUnsupported(error)) {
                false
            } else {
                try {
                    acquireWithTimeout(
                        lockPath(root),
                        timeout,
                    )
                } catch (fallbackError: Exception) {
                    false
                }
            }
        }

    private fun acquireWithTimeout(path: Path, timeout: Duration): Boolean {
        path.parent?.let(Files::createDirectories)
        val channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val deadline = System.nanoTime() + timeout.inWholeNanoseconds
        while (true) {
            try {
                val acquired = channel.tryLock()
                if (acquired != null) {
                    lockChannel = channel
                    return true
                }
            } catch (overlap: OverlappingFileLockException) {
                // Another lock on the same JVM; treat like a contended lock and
                // retry below rather than erroring out.
            } catch (error: Exception) {
                channel.close()
                // Rethrown as IOException so tryAcquire can catch it and switch to the fallback
                // path.
                if (isLockUnsupported(error)) throw IOException(error.message, error)
                return false
            }
            // The deadline is checked after an attempt, so a zero timeout still tries once.
            if (System.nanoTime() >= deadline) {
                channel.close()
                return false
            }
            // With a 1s timeout this gives about six attempts, 200ms apart.
            Thread.sleep(200.milliseconds.inWholeMilliseconds)
        }
    }
}
