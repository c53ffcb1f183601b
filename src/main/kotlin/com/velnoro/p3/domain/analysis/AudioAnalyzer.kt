/*
 * Contract for running one analysis request, whose result may be null.
 */
package com.velnoro.p3.domain.analysis

interface AudioAnalyzer {
    suspend fun analyze(request: AudioAnalysisRequest): AudioAnalysisResult?
}
