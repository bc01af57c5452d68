/*
 * Holds what PageDataParser produces: typed text and image translations plus the default and
 * published languages.
 */
package io.selmelor.wovnkt.api

import io.selmelor.wovnkt.Lang
import io.selmelor.wovnkt.translation.ImageTranslation
import io.selmelor.wovnkt.translation.TextTranslation

data class PageData(
    val textTranslations: Set<TextTranslation>,
    val imageTranslations: Set<ImageTranslation>,
    val defaultLanguage: Lang,
    val publishedLanguages: Set<Lang>
)
