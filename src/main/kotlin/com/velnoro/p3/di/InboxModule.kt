/*
 * Wires the inbox client, importer and repository as singletons. Each one resolves its constructor
 * arguments from the container when it is first requested.
 */
package com.velnoro.p3.di

import com.velnoro.library.domain.inbox.InboxImporter
import com.velnoro.library.domain.inbox.InboxRepository
import com.velnoro.p3.platform.inbox.InboxClient
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

object InboxModule {
    val module: Module =
        module {
            // The last dependency is resolved through its concrete registered type.
            single { InboxClient(get(), get(), get<UserSessionAuthTokenProvider>()) }
            single { InboxImporter(get(), get(), get()) }
            single {
                // The third argument is the definition registered under the AppScope qualifier,
                // because an unqualified get would not match a named definition.
                InboxRepository(
                    get(),
                    get(),
                    get(named("AppScope")),
                    get(),
                )
            }
        }
}
