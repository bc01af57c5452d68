/*
 * Pairs a source text with its translated text for one target language.
 */
package io.selmelor.wovnkt.translation

import io.selmelor.wovnkt.Lang

data class TextTranslation(
    private val sourceLanguage: Lang,
    val targetLanguage: Lang,
    val sourceValue: String,
    val targetValue: String
)
