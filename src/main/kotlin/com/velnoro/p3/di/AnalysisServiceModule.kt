package com.velnoro.p3.di

import com.velnoro.p3.domain.analysis.AudioAnalyzer
import com.velnoro.p3.domain.analysis.TempoKeyAnalyzer
import org.koin.dsl.module

/**
 * Module for on-device audio analysis.
 *
 * Binds [AudioAnalyzer] to [TempoKeyAnalyzer].
 */
val analysisServiceModule =
    module {
        single {
            // The cast registers this under AudioAnalyzer, the type callers resolve.
            TempoKeyAnalyzer() as AudioAnalyzer
        }
    }
