/*
 * Pairs a source image value with its translated value for one target language.
 */
package io.selmelor.wovnkt.translation

import io.selmelor.wovnkt.Lang

data class ImageTranslation(
    private val sourceLanguage: Lang,
    val targetLanguage: Lang,
    val sourceValue: String,
    val targetValue: String)
