package io.selmelor.wovnkt.translation

import io.selmelor.wovnkt.Lang

/**
 * sourceLanguage has no getter but still takes part in data-class equality and hashing.
 */
data class ImageTranslation(
    private val sourceLanguage: Lang,
    private val targetLanguage: Lang,
    private val sourceValue: String,
    private val targetValue: String) {

  fun getTargetLanguage(): Lang {
    return targetLanguage
  }

  fun getSourceValue(): String {
    return sourceValue
  }

  fun getTargetValue(): String {
    return targetValue
  }
}
