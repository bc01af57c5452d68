/*
 * Guards one TranslationStore with a single lock, so merging page data, saving and loading do not
 * interleave across threads. set copies every text and image translation of a page into the store,
 * while serialize and deserialize hand the stream to the store's own save and load while holding
 * the same lock.
 */
package io.selmelor.wovnkt

import io.selmelor.wovnkt.api.PageData
import io.selmelor.wovnkt.translation.TranslationStore

import java.io.ObjectInputStream
import java.io.ObjectOutputStream

internal class SafeTranslationStore {
    private var store: TranslationStore = TranslationStore()
    // mutex lock
    private val lock = Any()

    /**
     * Returns the shared store itself rather than a copy. The lock covers only reading the field,
     * so any use of the returned object happens outside it.
     */
    fun get(): TranslationStore {
        return synchronized(lock) {
            store
        }
    }

    /**
     * The empty check runs before taking the lock, so empty pages cost no locking at all.
     */
    fun set(pageData: PageData) {
        // A page with neither text nor image translations is skipped.
        if (pageData.textTranslations.isEmpty() && pageData.imageTranslations.isEmpty()) {
            return
        }
        // All translations of one page are added under a single lock hold, so concurrent set,
        // serialize or deserialize calls cannot run in the middle of this page's additions.
        synchronized(lock) {
            pageData.textTranslations.forEach { textTranslation ->
                store.addTextTranslation(
                    textTranslation.sourceValue,
                    textTranslation.targetValue,
                    textTranslation.targetLanguage)
            }
            pageData.imageTranslations.forEach { imageTranslation ->
                store.addImageTranslation(
                    imageTranslation.sourceValue,
                    imageTranslation.targetValue,
                    imageTranslation.targetLanguage)
            }
        }
    }

    fun serialize(out: ObjectOutputStream) {
        synchronized(lock) {
            store.save(out)
        }
    }

    /**
     * translationStoreExpireHours is passed to load unchanged, so how expiry is applied is decided
     * by TranslationStore.
     */
    fun deserialize(input: ObjectInputStream, translationStoreExpireHours:  Long) {
        synchronized(lock) {
            store.load(input, translationStoreExpireHours)
        }
    }
}
