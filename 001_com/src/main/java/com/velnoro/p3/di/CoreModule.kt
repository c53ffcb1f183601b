package com.velnoro.p3.di

import org.koin.core.module.Module
import org.koin.dsl.module

/** The database, its DAOs and repositories, and the jobs that run after a migration. */
object CoreModule {
    val module: Module = module {
        includes(AppModule3.providersModule, AppModule3.jobsModule)
    }
}
