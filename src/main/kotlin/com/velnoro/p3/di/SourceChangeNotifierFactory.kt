/*
 * Creates a SourceChangeNotifier for Koin without any dependencies.
 */
package com.velnoro.p3.di

import com.velnoro.p3.data.room.components.SourceChangeNotifier
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SourceChangeNotifierFactory : Function2<Scope, ParametersHolder, SourceChangeNotifier> {
    /**
     * Neither the scope nor the parameters are used; each call simply constructs a new notifier.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SourceChangeNotifier =
        SourceChangeNotifier()
}
