package com.velnoro.p3.data.room

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velnoro.p3.logging.Logger2

/**
 * SQLite driver that applies safety pragmas to every opened connection.
 */
class SafeSQLiteDriver : SQLiteDriver {

    private val delegate = BundledSQLiteDriver()

    override fun open(fileName: String): SQLiteConnection {
        val connection = delegate.open(fileName)
        try {
            configureSafetyPragmas(connection)
        } catch (e: Throwable) {
            Logger2.getInstance().warn("SafeSQLiteDriver") { "Failed to configure safety pragmas: ${e.message}" }
        }
        return connection
    }

    private fun configureSafetyPragmas(connection: SQLiteConnection) {
        connection.prepare("PRAGMA mmap_size=0").use { it.step() }
        connection.prepare("PRAGMA busy_timeout=5000").use { it.step() }
        connection.prepare("PRAGMA journal_mode=WAL").use { it.step() }
        connection.prepare("PRAGMA synchronous=NORMAL").use { it.step() }
        // 67108864 = 64 × 1024 × 1024 bytes, the size the WAL file is trimmed back to.
        connection.prepare("PRAGMA journal_size_limit=67108864").use { it.step() }
    }

    /**
     * Uses the interface default, not the delegate's value.
     */
    override val hasConnectionPool: Boolean
        get() = super.hasConnectionPool
}
