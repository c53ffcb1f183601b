package com.velnoro.p3.platform.db

import java.nio.file.Path
import java.sql.DriverManager

object MissingTableFinder {
    fun findMissingTables(path: Path): List<String> {
        val foundTables = mutableSetOf<String>()
        DriverManager.getConnection("jdbc:sqlite:${path.toAbsolutePath()}").use { connection ->
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table'").use { rs ->
                    while (rs.next()) foundTables += rs.getString(1)
                }
            }
        }
        // Required names absent from sqlite_master come back in this list's order; an empty result
        // means every table exists.
        val requiredTables = listOf("room_master_table", "tracks", "artists", "genres", "tags")
        return requiredTables.filterNot { it in foundTables }
    }
}
