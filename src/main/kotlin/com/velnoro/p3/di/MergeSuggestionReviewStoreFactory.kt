/*
 * Creates a SqlMergeSuggestionReviewStore for Koin, wiring in the MergeSuggestionDao resolved from
 * the scope.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.room.SqlMergeSuggestionReviewStore
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class MergeSuggestionReviewStoreFactory : Function2<Scope, ParametersHolder, SqlMergeSuggestionReviewStore> {
    /**
     * Parameters are ignored, so every call with the same scope yields a newly constructed store
     * wired the same way.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SqlMergeSuggestionReviewStore =
        SqlMergeSuggestionReviewStore(mergeSuggestionDao = scope.get<MergeSuggestionDao>())
}
