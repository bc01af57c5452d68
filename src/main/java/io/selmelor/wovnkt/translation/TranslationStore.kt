/*
 * Keeps text and image translations per language as source-to-target string maps, and persists
 * them with Java serialization. save writes a timestamp, the language set, then the text map and
 * the image map, and load reads them back in that order. On load, a timestamp that is too old
 * stops the read; otherwise the stored maps are merged in, and stored entries overwrite current
 * ones with the same key.
 */
package io.selmelor.wovnkt.translation

import io.selmelor.wovnkt.Lang
import io.selmelor.wovnkt.image.ImageSource
import io.selmelor.wovnkt.image.URLImageTranslationInfo
import io.selmelor.wovnkt.image2.ImageLoader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

internal class TranslationStore {
  private var lastUpdated: Date? = null
  private var languages: HashSet<Lang> = hashSetOf()
  private val textTranslations: HashMap<Lang, HashMap<String, String>> = hashMapOf()
  private val imageTranslations: HashMap<Lang, HashMap<String, String>> = hashMapOf()
  private val fallbackTexts: HashMap<String, String> = HashMap()
  private val fallbackImages: HashMap<String, ImageSource> = HashMap()

  fun addTextTranslation(src: String, dst: String, lang: Lang) {
    val map = this.textTranslations.getOrPut(lang) {
      HashMap()
    }
    map[src] = dst
  }

  fun addImageTranslation(src: String, dst: String, lang: Lang) {
    val map = this.imageTranslations.getOrPut(lang) {
      HashMap()
    }
    map[src] = dst
  }

  fun getTextTranslations(language: Lang): Map<String, String> {
    // A language with no entries gets the fallback map instead of null.
    return this.textTranslations[language] ?: this.fallbackTexts
  }

  fun getImageTranslations(language: Lang, imageLoader: ImageLoader): Map<String, ImageSource> {
    // Builds a new map on each call, turning each target string into a URLImageTranslationInfo
    // tied to this language and loader.
    return this.imageTranslations[language]?.map { (originalUrl, translatedUrl) ->
      originalUrl to URLImageTranslationInfo(imageLoader, URL(translatedUrl), language)
    }?.toMap() ?: this.fallbackImages

  }

  fun getText(language: Lang, id: String): String? {
    return this.textTranslations[language]?.get(id)
  }

  fun getImageUrl(language: Lang, id: String): URL? {
    // Returns null both when no translation exists and when the stored string is not a valid URL.
    val translation = this.imageTranslations[language]?.get(id) ?: return null
    return try {
      URL(translation)
    } catch (e: MalformedURLException) {
      null
    }
  }

  fun save(stream: ObjectOutputStream) {
    // The timestamp is set at save time, so isExpired on this store then measures age from the
    // last save.
    this.lastUpdated = Date()
    stream.writeObject(this.lastUpdated)
    stream.writeObject(this.languages)
    stream.writeObject(this.textTranslations)
    stream.writeObject(this.imageTranslations)
  }

  fun load(stream: ObjectInputStream, validHours: Long) {
    this.lastUpdated = stream.readObject() as Date
    // When expired, nothing is merged and the rest of the stream is left unread, though
    // lastUpdated keeps the loaded value.
    if (this.isExpired(validHours)) {
      return
    }
    val languageSet = stream.readObject() as HashSet<Lang>
    val textTranslations = stream.readObject() as HashMap<Lang, HashMap<String, String>>
    val imageTranslations = stream.readObject() as HashMap<Lang, HashMap<String, String>>
    this.languages.addAll(languageSet)
    for ((language, translations) in textTranslations) {
      val existingTranslations = this.textTranslations[language]
      if (existingTranslations == null) {
        this.textTranslations[language] = translations
      } else {
        for ((key, translation) in translations) {
          existingTranslations[key] = translation
        }
      }
    }

    for ((language, translations) in imageTranslations) {
      val existingTranslations = this.imageTranslations[language]
      if (existingTranslations == null) {
        this.imageTranslations[language] = translations
      } else {
        for ((key, translation) in translations) {
          existingTranslations[key] = translation
        }
      }
    }

  }

  fun isExpired(validHours: Long, currentTime: Date = Date()): Boolean {
    val lastUpdated = this.lastUpdated ?: return true
    // Integer division truncates to whole hours: with validHours 24, an age of 23 h 59 min gives
    // 23 and is not expired, while exactly 24 h is expired.
    val diffHours = (currentTime.time - lastUpdated.time) / (60 * 60 * 1000)
    return diffHours >= validHours
  }
}
