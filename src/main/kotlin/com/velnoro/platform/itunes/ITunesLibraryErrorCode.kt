package com.velnoro.platform.itunes

/**
 * Why an iTunes / Music library could not be read.
 */
enum class ITunesLibraryErrorCode {
    NotMacOs,
    XmlMissing,
    HelperMissing,
    HelperFailed,
    HelperTimeout,
    InvalidOutput,
    LibraryUnavailable,
    SandboxBlocked,
    AccessDenied,
    Unknown,
}
