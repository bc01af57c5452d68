/*
 * Translates and restores the text and images shown by Android view hierarchies and menus, and
 * collects the source strings and image URLs they show. Collection walks a view tree into a
 * ScrapingResult. Translation walks it again, looking each normalized source up in a map keyed by
 * source text, and each image URL up in an image map. Weak per-view maps shared by both passes
 * remember the source text per scope, the last translation applied and the original drawable, so
 * later passes still find the sources after text is replaced and can restore them. Optional widget
 * classes are resolved by reflection once, at construction.
 */
package io.selmelor.wovnkt.scraping

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import io.selmelor.wovnkt.Lang
import io.selmelor.wovnkt.Logger
import io.selmelor.wovnkt.WovnCallbackParameters
import io.selmelor.wovnkt.extensions.ignore.wovnIgnore
import io.selmelor.wovnkt.image.ImageSource
import io.selmelor.wovnkt.text.normalize
import io.selmelor.wovnkt.adaptercache.AdapterPositionCache

import java.net.URLDecoder
import java.util.WeakHashMap

/**
 * Each text lookup, found or not, is passed to callback; an untranslated value is reported with
 * the source as its own translation.
 */
internal class ViewTranslator(private val callback: (WovnCallbackParameters) -> Unit) {
    /** View → image URL of its single drawable. */
    val imageUrls: WeakHashMap<Any, String> = WeakHashMap()
    /** Multi-drawable support: maps view → (stateSet → imageUrl). */
    val imageStateUrls: WeakHashMap<Any, LinkedHashMap<IntArray, String>> = WeakHashMap()
    /**
     * The drawable a view showed before its first image translation. It is recorded only while no
     * entry exists, so later passes keep the first one and can put it back when no translated
     * image applies.
     */
    private val imageDrawables: WeakHashMap<Any, Drawable?> = WeakHashMap()
    /** View → density its translated image is loaded at. */
    val densities: WeakHashMap<Any, Int> = WeakHashMap()
    /**
     * Owner → scope → remembered source text. Owners are views or menu items, and scopes are
     * "text", "hint", "title", "textOn", "textOff" or "item_N". Collection reports these values
     * instead of the current, possibly translated, text.
     */
    private val sourceTexts: WeakHashMap<Any, HashMap<String, String>> = WeakHashMap()
    /**
     * Per owner and scope, the normalized translation last applied. rememberSource compares
     * the current value with it to tell whether the app has changed the text since then.
     */
    private val appliedTranslations: WeakHashMap<Any, HashMap<String, String>> = WeakHashMap()
    /**
     * Each of the three classes is null when it can't be loaded, and the checks that use it are
     * then skipped.
     */
    private val menuViewClass: Class<*>?
    private val textInputLayoutClass: Class<*>?
    private val navigationViewClass: Class<*>?
    init {
        // The class is optional, so it is loaded by name rather than referenced directly; a
        // missing library leaves the field null instead of failing.
        menuViewClass =
            findFirstClass(
                "MenuView",
                "androidx.appcompat.view.menu.MenuView",
                "androidx.appcompat.view.menu.MenuView"
            )
        textInputLayoutClass =
            findFirstClass(
                "TextInputLayout",
                "com.google.android.material.textfield.TextInputLayout",
                "com.google.android.material.textfield.TextInputLayout"
            )
        navigationViewClass =
            findFirstClass(
                "NavigationView",
                "com.google.android.material.navigation.NavigationView",
                "com.google.android.material.navigation.NavigationView"
            )
    }

    /**
     * Called with empty maps, every lookup misses, so each text goes back to its remembered source
     * and each image back to its original drawable. In effect this undoes earlier translation of
     * the tree.
     */
    fun translateViewTree(targetLang: Lang, view: View) {
        // A plain View has no text or image to handle.
        if (view.javaClass == View::class.java) return
        // A leaf view with no remembered text and no saved drawable was never translated, so there
        // is nothing to restore. Groups always pass, because their children may have been
        // translated.
        if (!sourceTexts.containsKey(view) && !imageDrawables.containsKey(view) &&
            view !is ViewGroup
        ) {
            return
        }

        // These stay empty, so translateValue finds nothing and returns the remembered source for
        // each scope.
        val translations = HashMap<String, String>()
        val imageTranslations = HashMap<String, ImageSource>()
        var hasChange = false
        // Each branch runs its handler before `||`, so every handler runs even after an earlier
        // one has reported a change. One view can match several types, for example an
        // AutoCompleteTextView is also a TextView.
        if (view is AutoCompleteTextView) hasChange = translateAutoCompleteView(targetLang, translations, view) || hasChange
        if (view is ViewGroup) hasChange = translateGroup(targetLang, view, translations, imageTranslations) || hasChange
        if (view is TextView) hasChange = translateTextView(targetLang, translations, view) || hasChange
        if (view is Switch) hasChange = translateSwitch(targetLang, translations, view) || hasChange
        if (view is Spinner) hasChange = translateSpinner(targetLang, translations, view) || hasChange
        if (view is ImageView) hasChange = translateImageView(targetLang, imageTranslations, view) || hasChange

        // Only text and adapter changes set hasChange; image handlers always return false and
        // redraw through setImageDrawable themselves.
        if (hasChange) {
            view.invalidate()
        }
    }

    /**
     * The main recursive pass: translateGroup calls back into this for each child and header, so
     * the ignore check here prunes whole subtrees.
     */
    fun translateView(
        targetLang: Lang,
        view: View,
        translations: Map<String, String>,
        imageTranslations: Map<String, ImageSource>
    ) {
        if (view.wovnIgnore) return
        if (view.javaClass == View::class.java) return
        var hasChange = false
        if (view is AutoCompleteTextView) hasChange = translateAutoCompleteView(targetLang, translations, view) || hasChange
        if (view is ViewGroup) hasChange = translateGroup(targetLang, view, translations, imageTranslations) || hasChange
        if (view is TextView) hasChange = translateTextView(targetLang, translations, view) || hasChange
        if (view is Switch) hasChange = translateSwitch(targetLang, translations, view) || hasChange
        if (view is Spinner) hasChange = translateSpinner(targetLang, translations, view) || hasChange
        if (view is ImageView) hasChange = translateImageView(targetLang, imageTranslations, view) || hasChange

        if (hasChange) {
            view.invalidate()
        }
    }

    /**
     * Walks items depth-first and recurses into submenus with the same maps; imageTranslations is
     * passed down but not read here.
     */
    fun translateMenu(
        targetLang: Lang,
        menu: Menu,
        translations: Map<String, String>,
        imageTranslations: Map<String, ImageSource>
    ) {
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            // The menu item itself is the owner, so its source title is kept under scope "title"
            // for that item.
            translateAndApply(targetLang, translations, item, "title", item.title?.toString()) { translation ->
                item.title = translation
            }
            if (item.hasSubMenu()) {
                translateMenu(targetLang, item.subMenu!!, translations, imageTranslations)
            }
        }
    }

    /**
     * With an empty translations map, each title reverts to its remembered source, and submenus
     * are handled the same way.
     */
    fun translateMenuTitles(targetLang: Lang, menu: Menu) {
        val translations = HashMap<String, String>()
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            translateAndApply(targetLang, translations, item, "title", item.title?.toString()) { translation ->
                item.title = translation
            }
            if (item.hasSubMenu()) {
                translateMenuTitles(targetLang, item.subMenu!!)
            }
        }
    }

    /**
     * Both sets are filled in place during the walk, so duplicate strings are stored once.
     */
    fun collectTexts(view: View): ScrapingResult {
        val result = ScrapingResult(HashSet(), HashSet())
        collectViewTexts(view, result)
        return result
    }

    fun collectMenuTexts(menu: Menu): ScrapingResult {
        val result = ScrapingResult(HashSet(), HashSet())
        for (index in 0 until menu.size()) {
            val item = menu.getItem(index)
            // The remembered source is preferred, so a title that has already been translated is
            // still reported in its source form.
            val text = sourceTexts[item]?.get("title") ?: item.title?.toString()
            if (text != null) {
                result.textValues.add(text)
            }
            if (item.hasSubMenu()) {
                result.textValues.addAll(collectMenuTexts(item.subMenu!!).textValues)
            }
        }
        return result
    }

    /**
     * Checks run in a fixed order: image URL, then remembered texts, then the view-type branches.
     * The first two can end the walk for this view.
     */
    private fun collectViewTexts(view: View, result: ScrapingResult) {
        if (view.wovnIgnore) return
        if (view.javaClass == View::class.java) return
        val imageUrl = imageUrls[view]
        if (imageUrl != null) {
            // Single drawable: report just the active URL
            result.imageValues.add(imageUrl)
            return
        } else {
            // Multi-drawable: report all mapped URLs
            imageStateUrls[view]?.values?.let { result.imageValues.addAll(it) }
        }
        // `let` is inline, so this `return` leaves collectViewTexts. A view with remembered texts
        // reports only those and is not walked further.
        sourceTexts[view]?.values?.let { values ->
            result.textValues.addAll(values)
            return
        }
        if (view is ViewGroup) {
            collectGroupTexts(view, result)
        }
        if (view is AutoCompleteTextView) {
            result.textValues.addAll(adapterItems(view.adapter))
        }
        if (view is Spinner) {
            result.textValues.addAll(adapterItems(view.adapter))
        }
        // For an EditText only the hint is collected, because its text is user input.
        if (view is TextView) {
            if (view is EditText) {
                result.addTexts(view.hint?.toString())
            } else {
                result.addTexts(view.text?.toString(), view.hint?.toString())
            }
        }
        if (view is Switch) {
            result.addTexts(view.textOff?.toString(), view.textOn?.toString())
        }
    }

    /**
     * Special containers are handled first. A ListView backed by an ArrayAdapter<String> reports
     * its adapter items and stops; other groups fall through to their children.
     */
    private fun collectGroupTexts(
        group: ViewGroup,
        result: ScrapingResult
    ) {
        // Skip menu view internals
        if (menuViewClass != null && menuViewClass.isInstance(group)) return

        // Identity comparison matches the exact class only, so subclasses are not caught here,
        // unlike the isInstance check for menu views.
        if (group.javaClass === textInputLayoutClass) {
            try {
                // If the hint is null the cast throws, and the exception is logged and skipped;
                // the children are still walked below.
                val hint = textInputLayoutClass!!.getMethod("getHint").invoke(group) as CharSequence
                result.addTexts(hint.toString())
            } catch (e: Exception) {
                Logger.warn("failed to report TextInputLayout")
            }
        }
        // Header views are collected explicitly, and the children loop below then walks the group
        // as for any other container.
        if (group.javaClass === navigationViewClass) {
            try {
                val getHeaderCount = navigationViewClass!!.getMethod("getHeaderCount")
                val getHeaderView = navigationViewClass.getMethod("getHeaderView", Int::class.java)
                val headerCount = getHeaderCount.invoke(group) as Int
                for (i in 0 until headerCount) {
                    val nav = getHeaderView.invoke(group, i) as View
                    collectViewTexts(nav, result)
                }
            } catch (e: Exception) {
                Logger.warn("failed to report NavigationView")
            }
        }
        // ListView with ArrayAdapter: collect adapter items instead of child View text.
        if (group is ListView) {
            @Suppress("UNCHECKED_CAST")
            val arrayAdapter = group.adapter as? ArrayAdapter<String>
            if (arrayAdapter != null) {
                result.textValues.addAll(adapterItems(arrayAdapter))
                return
            }
        }
        // getChildAt returns null for an index with no child, and such indexes are skipped.
        for (i in 0..group.childCount) {
            val child = group.getChildAt(i) ?: continue
            collectViewTexts(child, result)
        }
    }

    /**
     * Returns true only when this group's own hint or adapter changed. Changes in children or
     * headers are handled by the recursive translateView, which invalidates those views itself.
     */
    private fun translateGroup(
        targetLang: Lang,
        group: ViewGroup,
        translations: Map<String, String>,
        imageTranslations: Map<String, ImageSource>
    ): Boolean {
        // Skip menu view internals
        if (menuViewClass != null && menuViewClass.isInstance(group)) return false

        // After a successful hint translation the method returns here, so children of a
        // TextInputLayout are not visited on this path. If reflection fails, the exception is
        // logged and the children loop runs.
        if (group.javaClass === textInputLayoutClass) {
            val cls = textInputLayoutClass!!
            try {
                val hint = cls.getMethod("getHint").invoke(group) as CharSequence
                var hasChange = false
                // setHint is invoked only when the translated hint differs from the current one,
                // and only then is hasChange set.
                translateAndApply(targetLang, translations, group, "hint", hint.toString()) { translatedHint ->
                    cls.getMethod("setHint", CharSequence::class.java).invoke(group, translatedHint)
                    hasChange = true
                }
                return hasChange
            } catch (e: Exception) {
                Logger.warn("failed to translate TextInputLayout")
            }
        }
        // Header views of a NavigationView are not reached through the children loop, so each is
        // translated here. The group's children are then translated below as well.
        if (group.javaClass === navigationViewClass) {
            try {
                val getHeaderCount = navigationViewClass!!.getMethod("getHeaderCount")
                val getHeaderView = navigationViewClass.getMethod("getHeaderView", Int::class.java)
                val headerCount = getHeaderCount.invoke(group) as Int
                for (i in 0 until headerCount) {
                    val nav = getHeaderView.invoke(group, i) as View
                    translateView(targetLang, nav, translations, imageTranslations)
                }
            } catch (e: Exception) {
                Logger.warn("failed to translate NavigationView")
            }
        }
        // ListView with ArrayAdapter: replace the adapter with a translated copy.
        if (group is ListView) {
            @Suppress("UNCHECKED_CAST")
            val arrayAdapter = group.adapter as? ArrayAdapter<String>
            if (arrayAdapter != null) {
                // A new adapter is built rather than changing the items in place. The item scopes
                // "item_N" are indexed by position, so a list whose order changes maps each source
                // to a new position.
                val translatedAdapter = translateArrayAdapter(
                    arrayAdapter,
                    android.R.layout.simple_list_item_1,
                    targetLang, translations, group
                )
                // A null result means no item changed, so the current adapter is kept and no
                // redraw is requested.
                if (translatedAdapter != null) {
                    group.adapter = translatedAdapter
                    return true
                }
                return false
            }
        }
        for (i in 0..group.childCount) {
            val child = group.getChildAt(i) ?: continue
            translateView(targetLang, child, translations, imageTranslations)
        }
        return false
    }

    /**
     * Returns a translated copy of the adapter, or null when every item maps to itself. For
     * example, items ["Yes", "No"] with only "Yes" → "Oui" known give ["Oui", "No"], which
     * differs, so a new adapter is returned.
     */
    private fun translateArrayAdapter(
        arrayAdapter: ArrayAdapter<String>,
        defaultLayoutResId: Int,
        targetLang: Lang,
        translations: Map<String, String>,
        owner: View
    ): ArrayAdapter<String>? {
        // adapterItems skips null items, so indexes count only the non-null entries.
        val items = adapterItems(arrayAdapter)
        val translatedItems = items.mapIndexed { index, value ->
            translateValue(targetLang, translations, owner, "item_$index", value) ?: value
        }
        // List equality is element by element, so an unchanged list avoids replacing the adapter,
        // which would rebuild the view's rows.
        if (items == translatedItems) return null
        // The cached layout resource is used for the new adapter, and it is carried over so a later
        // pass finds it again.
        val layoutResource = AdapterPositionCache.takeLayoutResource(arrayAdapter)
        val translatedAdapter = ArrayAdapter(
            arrayAdapter.context,
            layoutResource ?: defaultLayoutResId,
            translatedItems
        )
        AdapterPositionCache.putLayoutResource(translatedAdapter, layoutResource)
        return translatedAdapter
    }

    /**
     * Gives up with a warning when the adapter is not an ArrayAdapter<String>, because only that
     * type exposes its items for rebuilding.
     */
    private fun translateAutoCompleteView(
        targetLang: Lang,
        translations: Map<String, String>,
        autoCompleteTextView: AutoCompleteTextView
    ): Boolean {
        @Suppress("UNCHECKED_CAST")
        val arrayAdapter =
            autoCompleteTextView.adapter as? ArrayAdapter<String>
                ?: run {
                    Logger.warn("In auto complete view, failed cast to ArrayAdapter<String>")
                    return false
                }
        // The item scopes are stored against the AutoCompleteTextView itself, so they persist
        // across adapter swaps.
        val translatedAdapter = translateArrayAdapter(arrayAdapter, android.R.layout.simple_dropdown_item_1line, targetLang, translations, autoCompleteTextView)
        if (translatedAdapter != null) {
            autoCompleteTextView.setAdapter(translatedAdapter)
            return true
        }
        return false
    }

    /**
     * Works like translateArrayAdapter, but also keeps the spinner's drop-down resource on the new
     * adapter.
     */
    private fun translateSpinner(
        targetLang: Lang,
        translations: Map<String, String>,
        spinner: Spinner
    ): Boolean {
        @Suppress("UNCHECKED_CAST")
        val arrayAdapter =
            spinner.adapter as? ArrayAdapter<String>
                ?: run {
                    Logger.warn("In spinner, failed cast to ArrayAdapter<String>")
                    return false
                }
        val items = adapterItems(arrayAdapter)
        val translatedItems = items.mapIndexed { index, value ->
            translateValue(targetLang, translations, spinner, "item_$index", value) ?: value
        }
        // No item changed, so the current adapter and any selection tied to it stay in place.
        if (items == translatedItems) return false
        val layoutResource = AdapterPositionCache.takeLayoutResource(arrayAdapter)
        val translatedAdapter = ArrayAdapter(
            arrayAdapter.context,
            layoutResource ?: android.R.layout.simple_spinner_item,
            translatedItems
        )
        // The drop-down resource prefers the cached drop-down value, then the layout resource, then
        // the platform default.
        val dropDownResource = AdapterPositionCache.takeDropDownLayoutResource(arrayAdapter) ?: layoutResource
        translatedAdapter.setDropDownViewResource(
            dropDownResource ?: android.R.layout.simple_spinner_dropdown_item
        )
        // The resources are cached on the new adapter after it is set, so the next pass can take
        // them from the adapter it will then find.
        spinner.adapter = translatedAdapter
        layoutResource?.let { AdapterPositionCache.putLayoutResource(translatedAdapter, it) }
        dropDownResource?.let { AdapterPositionCache.putDropDownLayoutResource(translatedAdapter, it) }
        return true
    }

    /**
     * Handles the single-URL case; views with only state-mapped URLs go to
     * translateStateImageView. Returns false in every case.
     */
    private fun translateImageView(
        targetLang: Lang,
        imageTranslations: Map<String, ImageSource>,
        imageView: ImageView
    ): Boolean {
        val imageUrl = imageUrls[imageView]
        if (imageUrl != null) {
            // The lookup tries the URL as stored, then its percent-decoded form, so a map keyed by
            // the decoded URL still matches.
            val imageSource = imageTranslations[imageUrl] ?: imageTranslations[URLDecoder.decode(imageUrl, "UTF-8")]
            // Read before the store below, so on the first pass this is null and the restore
            // branch can't run yet.
            val originalDrawable = imageDrawables[imageView]
            if (originalDrawable == null) {
                imageDrawables[imageView] = imageView.drawable
            }
            if (imageSource != null) {
                Logger.verboseTranslate(imageView.hashCode(), imageUrl, imageSource.imageUrl.toString())
                // Loading takes the density recorded for this view, and the drawable is applied in
                // the load callback, not in this call.
                imageSource.loadImage(densities[imageView]) { drawable -> imageView.setImageDrawable(drawable) }
                callback(WovnCallbackParameters(imageView, imageUrl, imageSource.imageUrl.toString(), targetLang))
            } else if (originalDrawable != null) {
                imageView.setImageDrawable(originalDrawable)
            }
            return false
        }
        return translateStateImageView(targetLang, imageTranslations, imageView)
    }

    /**
     * Builds a StateListDrawable from translated images for each state set that has one. State
     * sets without a translation are left out of the selector.
     */
    private fun translateStateImageView(
        targetLang: Lang,
        imageTranslations: Map<String, ImageSource>,
        imageView: ImageView
    ): Boolean {
        val stateUrls = imageStateUrls[imageView] ?: return false
        val originalDrawable = imageDrawables[imageView]
        if (originalDrawable == null) {
            imageDrawables[imageView] = imageView.drawable
        }

        // Insertion order follows stateUrls, so state sets and their URL pairs keep the order they
        // were mapped in.
        val applicable = LinkedHashMap<IntArray, Pair<String, ImageSource>>()
        for ((stateSet, imageUrl) in stateUrls) {
            val source = imageTranslations[imageUrl] ?: imageTranslations[URLDecoder.decode(imageUrl, "UTF-8")]
            if (source != null) {
                applicable[stateSet] = imageUrl to source
            }
        }

        if (applicable.isNotEmpty()) {
            val loaded = LinkedHashMap<IntArray, Drawable>()
            val sourceUrls = mutableListOf<String>()
            // sourceUrls and replacementUrls are filled in the same loop, so entry i of one pairs
            // with entry i of the other.
            val replacementUrls = mutableListOf<String>()
            for ((stateSet, urlAndSource) in applicable) {
                val (url, source) = urlAndSource
                Logger.verboseTranslate(imageView.hashCode(), url, source.imageUrl.toString())
                sourceUrls.add(url)
                replacementUrls.add(source.imageUrl.toString())
                // Loads may complete at any time after this call, so each callback only records
                // its drawable, and the selector is assembled by whichever callback completes the
                // set.
                source.loadImage(densities[imageView]) { drawable ->
                    loaded[stateSet] = drawable
                    // Build the selector once every state's drawable has loaded
                    if (loaded.size == applicable.size) {
                        val selector = StateListDrawable()
                        for ((ss, d) in loaded) selector.addState(ss, d)
                        imageView.setImageDrawable(selector)
                        // Report each source/replacement URL pair
                        val pairCount = minOf(sourceUrls.size, replacementUrls.size)
                        for (i in 0 until pairCount) {
                            callback(WovnCallbackParameters(imageView, sourceUrls[i], replacementUrls[i], targetLang))
                        }
                    }
                }
            }
        } else if (originalDrawable != null) {
            imageView.setImageDrawable(originalDrawable)
        }
        return false
    }

    /**
     * An EditText keeps its user-entered text untouched; only its hint is translated.
     */
    private fun translateTextView(
        targetLang: Lang,
        translations: Map<String, String>,
        textView: TextView
    ): Boolean {
        var hasChange = false

        if (textView !is EditText) {
            translateAndApply(targetLang, translations, textView, "text", textView.text?.toString()) { translatedText ->
                textView.text = translatedText
                hasChange = true
            }
        }

        translateAndApply(targetLang, translations, textView, "hint", textView.hint?.toString()) { translatedText ->
            textView.hint = translatedText
            hasChange = true
        }

        return hasChange
    }

    /**
     * Both labels are handled independently, so a change to either marks the switch as changed.
     */
    private fun translateSwitch(
        targetLang: Lang,
        translations: Map<String, String>,
        switchView: Switch
    ): Boolean {
        var hasChange = false
        translateAndApply(targetLang, translations, switchView, "textOff", switchView.textOff?.toString()) { translatedText ->
            switchView.textOff = translatedText
            hasChange = true
        }
        translateAndApply(targetLang, translations, switchView, "textOn", switchView.textOn?.toString()) { translatedText ->
            switchView.textOn = translatedText
            hasChange = true
        }
        return hasChange
    }

    /**
     * Returns an empty list for a null adapter or one that is not an ArrayAdapter<String>, and
     * skips null items.
     */
    private fun adapterItems(adapter: Adapter?): List<String> {
        val items = ArrayList<String>()
        if (adapter == null) return items
        @Suppress("UNCHECKED_CAST")
        val arrayAdapter =
            adapter as? ArrayAdapter<String>
                ?: run {
                    Logger.warn("Failed cast to ArrayAdapter<String>")
                    return items
                }
        for (index in 0 until arrayAdapter.count) {
            val item = arrayAdapter.getItem(index) ?: continue
            items.add(item)
        }
        return items
    }

    /**
     * Returns null only for a null value. Otherwise it returns the translation of the remembered
     * source, or that source itself when none is known. The applied translation is stored so the
     * next pass can tell whether the app has changed the text.
     */
    private fun translateValue(
        targetLang: Lang,
        translations: Map<String, String>,
        owner: Any,
        originScope: String,
        value: String?
    ): String? {
        if (value == null) return null
        // Lookups and comparisons use normalized text, so a value that differs only in what
        // normalize changes still maps to the same entry.
        val normalizedValue = value.normalize()
        val origin = rememberSource(owner, originScope, normalizedValue)
        val translation = translations[origin]
        if (translation != null) {
            callback(WovnCallbackParameters(owner, origin, translation, targetLang))
            Logger.verboseTranslate(owner.hashCode(), origin, translation)
        } else {
            callback(WovnCallbackParameters(owner, origin, origin, targetLang))
            Logger.verboseNoTranslate(owner.hashCode(), origin)
        }
        // Clearing the scope when there is no translation means the next pass treats the current
        // value as a new source.
        storeAppliedTranslation(owner, originScope, translation?.normalize())
        return translation ?: origin
    }

    /**
     * apply is called only when the result differs from the raw current value. Because the result
     * is normalized, text that normalize would change can be rewritten even when no translation
     * exists.
     */
    private fun translateAndApply(
        targetLang: Lang,
        translations: Map<String, String>,
        owner: Any,
        originScope: String,
        value: String?,
        apply: (String) -> Unit
    ) {
        if (value == null) return
        val translatedValue = translateValue(targetLang, translations, owner, originScope, value)
        if (translatedValue != value && translatedValue != null) {
            apply(translatedValue)
        }
    }

    /**
     * Returns the source to look up. While the current value still equals the last translation
     * applied, the earlier source is kept: source "Hello", applied "Bonjour", current "Bonjour"
     * gives "Hello". If the app has since set "Bye", that value no longer matches, so "Bye"
     * becomes the new source.
     */
    private fun rememberSource(owner: Any, originScope: String, value: String): String {
        val scopedSources = getOrCreateMap(owner, sourceTexts)
        val rememberedSource = scopedSources[originScope]
        if (rememberedSource != null) {
            val appliedTranslation = getOrCreateMap(owner, appliedTranslations)[originScope]
            if (appliedTranslation == value) {
                return rememberedSource
            }
        }
        scopedSources[originScope] = value
        return value
    }

    private fun storeAppliedTranslation(owner: Any, originScope: String, value: String?) {
        val appliedByScope = getOrCreateMap(owner, appliedTranslations)
        if (value != null) {
            appliedByScope[originScope] = value
        } else {
            appliedByScope.remove(originScope)
        }
    }

    /**
     * The inner map is created on first use and stays tied to the owner's weak key.
     */
    private fun getOrCreateMap(
        owner: Any,
        cache: WeakHashMap<Any, HashMap<String, String>>
    ): HashMap<String, String> = cache.getOrPut(owner) { HashMap() }

    /**
     * Tries className1, then className2, logging which one loaded, and returns null when neither
     * is on the classpath.
     */
    private fun findFirstClass(
        logPrefix: String,
        className1: String,
        className2: String
    ): Class<*>? =
        try {
            Class.forName(className1).also {
                Logger.verbose("$logPrefix as $className1")
            }
        } catch (e: ClassNotFoundException) {
            try {
                Class.forName(className2).also {
                    Logger.verbose("$logPrefix as $className2")
                }
            } catch (e: ClassNotFoundException) {
                Logger.verbose("Can't find $logPrefix")
                null
            }
        }
}
