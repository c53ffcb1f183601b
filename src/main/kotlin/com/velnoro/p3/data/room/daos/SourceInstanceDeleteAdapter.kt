/*
 * Supplies Room's delete path with a statement that removes source_instances rows matching an
 * entity's id. createQuery gives the SQL, and bind fills its single placeholder for each entity.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceInstanceEntity

internal class SourceInstanceDeleteAdapter :
    EntityDeleteOrUpdateAdapter<SourceInstanceEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `source_instances` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SourceInstanceEntity) {
        // Only entity.id is bound, so the entity's other fields play no part in which row is
        // deleted.
        statement.bindLong(1, entity.id)
    }
}
