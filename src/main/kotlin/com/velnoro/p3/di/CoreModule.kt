package com.velnoro.p3.di

import com.velnoro.p3.app.cutover.CutoverState
import com.velnoro.p3.app.cutover.SyncIdleCutoverState
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The database, its DAOs and repositories, and the jobs that run after a migration. */
object CoreModule {
    val module: Module = module {
        includes(AppModule3.providersModule, AppModule3.jobsModule)
        single<CutoverState> { SyncIdleCutoverState(get(), get(named("AppScope"))) }
    }
}
