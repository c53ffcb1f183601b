/*
 * Locates the Swift source and the prebuilt helper binary for the library export by probing fixed
 * paths, and makes the binary runnable. findHelperBinary tries the Compose resources directory
 * first, then folders above the code location, then a path relative to the working directory, and
 * returns the first existing file. ensureExecutable returns the file itself when it can run, or an
 * executable temporary copy otherwise.
 */
package com.velnoro.platform.itunes

import java.io.File

fun findNativeSourceFile(): File? {
    val cwd = File(System.getProperty("user.dir", ""))
    return listOf(
        File("native/itunes-library-export/main.swift"),
        File("../native/itunes-library-export/main.swift"),
        File(cwd, "native/itunes-library-export/main.swift"),
        File(cwd, "../native/itunes-library-export/main.swift"),
        File(cwd.parentFile, "native/itunes-library-export/main.swift"),
    ).firstOrNull { it.isFile }
}

fun findHelperBinary(): File? {
    return listOf(
        System.getProperty("compose.application.resources.dir")?.let { File(it, "itunes-library-export") },
        findFrameworkHelper(),
        File("Contents/Frameworks/itunes-library-export"),
    ).filterNotNull().firstOrNull { it.isFile }
}

// Walks up to 8 levels from the code location looking for a bundled helper.
private fun findFrameworkHelper(): File? {
    val location = ITunesLibraryLoader::class.java.protectionDomain?.codeSource?.location ?: return null
    // A code location that cannot be turned into a File gives null instead of throwing.
    val start = runCatching { File(location.toURI()) }.getOrNull() ?: return null
    var dir: File = start
    // The start directory is checked too, with Contents/Frameworks tried before Frameworks at each
    // level, and reaching the filesystem root ends the search with null.
    repeat(8) {
        val candidate = dir.resolve("Contents/Frameworks/itunes-library-export")
        if (candidate.isFile) return candidate
        val candidate2 = dir.resolve("Frameworks/itunes-library-export")
        if (candidate2.isFile) return candidate2
        dir = dir.parentFile ?: return null
    }
    return null
}

fun ensureExecutable(file: File): File = makeExecutable(file)

// Falls back to an executable temp copy when the helper itself cannot be executed.
private fun makeExecutable(file: File): File {
    if (file.canExecute()) {
        return file
    }
    val tempFile = File.createTempFile("tangle-itunes-", "-${file.name}")
    tempFile.deleteOnExit()
    file.copyTo(tempFile, overwrite = true)
    // Execute permission is granted to all users, and the copy is returned only if it then reports
    // as executable; otherwise HelperMissing is thrown.
    if (tempFile.setExecutable(true, false) && tempFile.canExecute()) {
        return tempFile
    }
    throw ITunesLibraryException(
        "iTunes helper is not executable at ${file.path}",
        code = ITunesLibraryErrorCode.HelperMissing,
    )
}
