@file:JvmName("UpdateSupport")

package com.velnoro.p3.domain.update

import com.velnoro.p3.platform.tangle.TangleDirectoryResolver.tangleDataDir as appDataDir
import java.net.http.HttpClient
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration

/** HTTP client with a 30 second connect timeout that follows normal redirects. */
fun newHttpClient(): HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(30))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()

/**
 * The staging directory for update artifacts, created if needed and
 * restricted to the owner where POSIX permissions are supported.
 */
fun updateDownloadDirectory(): Path {
    val dir = Path.of(appDataDir(), "update-download")
    Files.createDirectories(dir)
    // File systems without POSIX attributes throw here. The failure is ignored and the directory
    // keeps its default permissions.
    runCatching { Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------")) }
    return dir
}
