/*
 * Backfills two new saved_filters columns by scanning every row's ui_json and copying out the
 * surface and iconKey string values. The two ALTER statements must run before the scan. Rows whose
 * blob is null, or holds neither key, keep both columns null.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Adds `icon_key` and `surface` columns to `saved_filters`, backfilling them from the existing
 * `ui_json` blob of each row.
 */
internal class Migration15To16 : Migration(15, 16) {
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL("ALTER TABLE saved_filters ADD COLUMN icon_key TEXT DEFAULT NULL")
        connection.executeSQL("ALTER TABLE saved_filters ADD COLUMN surface TEXT DEFAULT NULL")
        // A fresh UPDATE is prepared and closed for each row that yields a value, while the SELECT
        // keeps stepping.
        connection.prepare("SELECT id, ui_json FROM saved_filters").use { stmt ->
            while (stmt.step()) {
                val id = stmt.getText(0)
                val uiJson = if (stmt.isNull(1)) null else stmt.getText(1)
                if (uiJson == null) continue
                val surface = extractSurface(uiJson)
                val iconKey = extractIconKey(uiJson)
                if (surface == null && iconKey == null) continue
                connection.prepare("UPDATE saved_filters SET surface = ?, icon_key = ? WHERE id = ?").use { update ->
                    if (surface != null) update.bindText(1, surface) else update.bindNull(1)
                    if (iconKey != null) update.bindText(2, iconKey) else update.bindNull(2)
                    update.bindText(3, id)
                    update.step()
                }
            }
        }
    }

    // Pulls single string values out of ui_json with a regex instead of decoding the whole JSON.
    private fun extractSurface(uiJson: String): String? {
        // Because \w+ accepts only letters, digits and underscore, "home" yields home, while
        // "home-tab" fails to match and gives null. The first occurrence anywhere in the blob
        // wins, including one in a nested object.
        val match = """"surface"\s*:\s*"(\w+)"""".toRegex().find(uiJson)
        return match?.groupValues?.get(1)
    }

    private fun extractIconKey(uiJson: String): String? {
        // [^"]+ takes everything up to the next double quote, so dashes and dots are kept. An
        // empty value gives no match, which leaves null.
        val match = """"iconKey"\s*:\s*"([^"]+)"""".toRegex().find(uiJson)
        return match?.groupValues?.get(1)
    }
}
