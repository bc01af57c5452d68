/*
 * Represents a translation target language as a thin wrapper around a code string. The companion
 * holds a fixed set of predefined instances and a map from code to instance. Equality and hashing
 * go by the code alone, so any Lang with the same code can stand in for a predefined one, both as
 * a value and as a map key. localeLang maps the device's default Locale onto one of the predefined
 * languages, or returns null when none matches. The class is Serializable, so instances can be
 * written with Java object streams.
 */
package io.selmelor.wovnkt

import java.io.Serializable
import java.util.Locale

/**
 * The code is stored exactly as given, with no check or case normalization, so Lang("EN") and
 * Lang("en") are different, unequal languages.
 */
class Lang(
    internal val code: String
): Serializable {

    /**
     * Only the code is compared, never identity, so Lang("ja") equals japanese; this also holds
     * for a new instance produced by Java deserialization.
     */
    override fun equals(other: Any?): Boolean {
        return other is Lang && code == other.code
    }

    /**
     * Derived from the code alone, matching equals, so equal languages land in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        return code.hashCode()
    }

    /**
     * Returns the raw code, e.g. "zh-CHS", so string templates and logs show the code rather than
     * a language name.
     */
    override fun toString(): String = code

    companion object {
        /**
         *  List of supported languages
         */
        @JvmStatic val arabic = Lang("ar")
        @JvmStatic val basque = Lang("eu")
        @JvmStatic val bengali = Lang("bn")
        @JvmStatic val bulgarian = Lang("bg")
        @JvmStatic val catalan = Lang("ca")
        /**
         * These two codes are the only entries with a suffix; every other predefined code is two
         * letters.
         */
        @JvmStatic val simplifiedChinese = Lang("zh-CHS")
        @JvmStatic val traditionalChinese = Lang("zh-CHT")
        @JvmStatic val danish = Lang("da")
        @JvmStatic val dutch = Lang("nl")
        @JvmStatic val english = Lang("en")
        @JvmStatic val finnish = Lang("fi")
        @JvmStatic val french = Lang("fr")
        @JvmStatic val galician = Lang("gl")
        @JvmStatic val german = Lang("de")
        @JvmStatic val greek = Lang("el")
        @JvmStatic val hebrew = Lang("he")
        @JvmStatic val hungarian = Lang("hu")
        @JvmStatic val indonesian = Lang("id")
        @JvmStatic val italian = Lang("it")
        @JvmStatic val japanese = Lang("ja")
        @JvmStatic val korean = Lang("ko")
        @JvmStatic val latvian = Lang("lv")
        @JvmStatic val malay = Lang("ms")
        @JvmStatic val burmese = Lang("my")
        @JvmStatic val nepali = Lang("ne")
        @JvmStatic val norwegian = Lang("no")
        @JvmStatic val persian = Lang("fa")
        @JvmStatic val polish = Lang("pl")
        @JvmStatic val portuguese = Lang("pt")
        @JvmStatic val russian = Lang("ru")
        @JvmStatic val spanish = Lang("es")
        @JvmStatic val swahili = Lang("sw")
        @JvmStatic val swedish = Lang("sv")
        @JvmStatic val tagalog = Lang("tl")
        @JvmStatic val thai = Lang("th")
        @JvmStatic val hindi = Lang("hi")
        @JvmStatic val turkish = Lang("tr")
        @JvmStatic val ukrainian = Lang("uk")
        @JvmStatic val urdu = Lang("ur")
        @JvmStatic val vietnamese = Lang("vi")

        /**
         * Must come after the vals, because companion properties initialize in declaration order
         * and an earlier reference would see null. Keys are each language's code, and a language
         * missing from this map cannot be found by localeLang.
         */
        internal val all: Map<String, Lang> = mapOf(
            arabic.code to arabic,
            basque.code to basque,
            bengali.code to bengali,
            bulgarian.code to bulgarian,
            catalan.code to catalan,
            simplifiedChinese.code to simplifiedChinese,
            traditionalChinese.code to traditionalChinese,
            danish.code to danish,
            dutch.code to dutch,
            english.code to english,
            finnish.code to finnish,
            french.code to french,
            galician.code to galician,
            german.code to german,
            greek.code to greek,
            hebrew.code to hebrew,
            hungarian.code to hungarian,
            indonesian.code to indonesian,
            italian.code to italian,
            japanese.code to japanese,
            korean.code to korean,
            latvian.code to latvian,
            malay.code to malay,
            burmese.code to burmese,
            nepali.code to nepali,
            norwegian.code to norwegian,
            persian.code to persian,
            polish.code to polish,
            portuguese.code to portuguese,
            russian.code to russian,
            spanish.code to spanish,
            swahili.code to swahili,
            swedish.code to swedish,
            tagalog.code to tagalog,
            thai.code to thai,
            hindi.code to hindi,
            turkish.code to turkish,
            ukrainian.code to ukrainian,
            urdu.code to urdu,
            vietnamese.code to vietnamese
        )

        /**
         * Reads Locale.getDefault() on every call, so it follows runtime locale changes. Examples:
         * zh_TW gives traditionalChinese, zh_HK gives simplifiedChinese, en_US looks up "en" and
         * gives english, and an unlisted language such as "xx" gives null.
         */
        internal fun localeLang(): Lang? {
            val locale = Locale.getDefault()
            // Chinese needs its own branch because Locale reports just "zh", which matches neither
            // "zh-CHS" nor "zh-CHT". Country TW selects traditional. Any other country, or none,
            // falls back to simplified. Android's Locale reports Hebrew and Indonesian by their
            // legacy codes "iw" and "in".
            return when (locale.language) {
                "zh" -> when (locale.country) {
                    "TW" -> traditionalChinese
                    else -> simplifiedChinese
                }
                "iw" -> hebrew
                "in" -> indonesian
                else -> all[locale.language]
            }
        }
    }
}
