package com.velnoro.p3.di

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import velmevia.composeApp.BuildConfig

/** Definitions every platform's module includes; [platform] names it ("desktop"). */
object CommonModule {
    fun commonModule(platform: String, isDebug: Boolean): Module = module {
        single(named("appVersion")) { BuildConfig.APP_VERSION }
    }
}
