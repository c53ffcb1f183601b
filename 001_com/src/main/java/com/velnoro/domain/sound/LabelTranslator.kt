package com.velnoro.domain.sound

interface LabelTranslator {

    /**
     * Translates a batch of labels.
     */
    suspend fun translate(labels: List<String>): Map<String, String>

    /**
     * The empty companion lets factories be added as LabelTranslator.Companion extensions.
     */
    companion object
}
