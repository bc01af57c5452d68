/*
 * Turns the string-keyed RawPageData into a typed PageData. parsePageData resolves the default
 * language first, then flattens the nested text and image maps into translation sets and resolves
 * each published language code. Every code goes through parseLanguage, so a single code missing
 * from Lang.all aborts the whole parse with PageDataParseException.
 */
package io.selmelor.wovnkt.api

import io.selmelor.wovnkt.Lang
import io.selmelor.wovnkt.translation.ImageTranslation
import io.selmelor.wovnkt.translation.TextTranslation

class PageDataParser {
    /**
     * Flattens source value, then language code, then entries into one TextTranslation per entry,
     * always with the default language as source; e.g. {"Hello": {"fr": [{"data": "Bonjour"}]}}
     * yields one translation from the default language to fr. The !! calls cannot fail because
     * each key comes from the map being indexed.
     */
    private fun parseTextTranslations(defaultLang: Lang, textVals: Map<String, Map<String, List<DataItem>>>):
            Set<TextTranslation> =
        textVals.keys.fold(setOf<TextTranslation>()) { accumMap, key ->
            textVals[key]!!.keys.fold(accumMap) { accumList, langCode ->
                textVals[key]!![langCode]!!.fold(accumList) { accumInner, dataItem ->
                    accumInner + TextTranslation(
                        sourceLanguage = defaultLang,
                        targetLanguage = parseLanguage(langCode),
                        sourceValue = key,
                        targetValue = dataItem.data
                    )
                }
            }
        }

    /**
     * Same flattening as parseTextTranslations, producing ImageTranslation values from the image
     * map.
     */
    private fun parseImageTranslations(defaultLang: Lang, imgVals: Map<String, Map<String, List<DataItem>>>):
            Set<ImageTranslation> =
        imgVals.keys.fold(setOf<ImageTranslation>()) { accumMap, key ->
            imgVals[key]!!.keys.fold(accumMap) { accumList, langCode ->
                imgVals[key]!![langCode]!!.fold(accumList) { accumInner, dataItem ->
                    accumInner + ImageTranslation(
                        sourceLanguage = defaultLang,
                        targetLanguage = parseLanguage(langCode),
                        sourceValue = key,
                        targetValue = dataItem.data
                    )
                }
            }
        }

    private fun parseLanguage(code: String): Lang =
        Lang.all[code] ?: throw PageDataParseException("Unknown language code '${code}'")

    fun parsePageData(pageData: RawPageData): PageData =
        pageData.let {
            val defaultLang = parseLanguage(it.language)

            PageData(
                textTranslations = parseTextTranslations(defaultLang, it.textVals),
                imageTranslations = parseImageTranslations(defaultLang, it.imgVals),
                defaultLanguage = defaultLang,
                publishedLanguages = it.publishedLangs
                    .map { langCode -> parseLanguage(langCode) }
                    .toSet()
            )
        }

    /**
     * Prefixes every reason with a fixed message, so callers catch one error type for any unknown
     * code.
     */
    class PageDataParseException(reason: String) : Exception("Error during parsing of page data: ${reason}")
}
