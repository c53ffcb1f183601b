/*
 * Builds a SourceVisibilityWriter for Koin, taking both an EntityMetadataDao and a
 * VisibilityOverrideDao from the calling scope.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SourceVisibilityWriterFactory : Function2<Scope, ParametersHolder, SourceVisibilityWriter> {
    /**
     * Both DAOs must be resolvable in the scope, because a missing definition makes Koin's get
     * throw before the writer is built; parameters are ignored.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SourceVisibilityWriter =
        SourceVisibilityWriter(
            metadataDao = scope.get<EntityMetadataDao>(),
            visibilityOverrideDao = scope.get<VisibilityOverrideDao>()
        )
}
