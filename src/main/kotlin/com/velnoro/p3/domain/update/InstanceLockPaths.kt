package com.velnoro.p3.domain.update

import java.nio.file.Path
import java.security.MessageDigest

// Heuristic for "this filesystem can't do OS file locking": an
// unsupported-operation style message is the signal to fall back to a
// per-home sidecar lock instead of failing outright.
fun isLockUnsupported(error: Exception): Boolean {
    // A null message counts as empty and is never treated as "unsupported".
    val message = (error.message ?: "").lowercase()
    // The match is case-insensitive because the message was lowercased.
    return message.contains("not supported") ||
        message.contains("unsupported") ||
        message.contains("not implemented") ||
        message.contains("no locks available")
}

// Fallback lock file location when the data root itself can't be locked
// (see isLockUnsupported): a SHA-256 of the absolute data root path, tucked
// away under the user's home directory so two different data roots don't
// share a lock.
fun lockPath(root: Path, home: Path = Path.of(System.getProperty("user.home"))): Path {
    val digest = MessageDigest.getInstance("SHA-256")
    // A relative root is made absolute first, so its hash depends on the working directory.
    val bytes = digest.digest(root.toAbsolutePath().toString().toByteArray())
    // SHA-256 gives 32 bytes, each printed as two lowercase hex digits, so the directory name is
    // always 64 characters.
    val hex = bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    return home
        .resolve(".tangle")
        .resolve("instance-locks")
        .resolve(hex)
        .resolve("instance.lock")
}
