package com.velnoro.p3.platform.restore

/** Why a restore from a backup failed. */
enum class RestoreFailure {
    InvalidPath,
    InvalidExtension,
    BackupNotFound,
    BackupUnreadable,
    InvalidDatabase,
    DatabaseCloseFailed,
    TargetPathResolveFailed,
    CopyFailed,
    ReopenDatabaseFailed,
}
