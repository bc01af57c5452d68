/*
 * Collects text and image values per screen name and tracks at two levels whether anything new
 * arrived. Each add merges into a ScreenReport under the buffer lock and marks the buffer dirty
 * only if the set grew. drain hands out a copy of the screen map once per change, and each
 * ScreenReport's takeSnapshot separately yields its full accumulated sets once per change.
 */
package io.selmelor.wovnkt.report

class ReportBuffer {

    private val screens = hashMapOf<String, ScreenReport>()
    private var dirty = false
    private val lock = Any()

    private fun getOrCreateScreen(screenName: String): ScreenReport {
        return screens[screenName] ?: ScreenReport().also {
            screens[screenName] = it
        }
    }

    fun drain(): HashMap<String, ScreenReport>? = synchronized(lock) {
        if (!dirty) {
            null
        } else {
            dirty = false
            // Shallow copy: the map is new, but the ScreenReport objects are shared and their sets
            // are never cleared, so later snapshots hold every value ever added.
            HashMap(screens)
        }
    }

    fun addTextValues(textValues: Set<String>, screenName: String) = synchronized(lock) {
        val screen = getOrCreateScreen(screenName)
        val changed = screen.addTexts(textValues)
        dirty = dirty || changed
    }

    fun addImageValues(imageValues: Set<String>, screenName: String) = synchronized(lock) {
        val screen = getOrCreateScreen(screenName)
        val changed = screen.addImages(imageValues)
        dirty = dirty || changed
    }

    class ScreenReport {
        private val texts = hashSetOf<String>()
        private val images = hashSetOf<String>()
        private var dirty = false
        private val lock = Any()

        fun takeSnapshot(): Pair<HashSet<String>, HashSet<String>>? =
            synchronized(lock) {
                if (!dirty) {
                    null
                } else {
                    dirty = false
                    Pair(HashSet(texts), HashSet(images))
                }
            }

        fun addTexts(textValues: Set<String>): Boolean = synchronized(lock) {
            val changed = texts.addAll(textValues)
            dirty = dirty || changed

            return@synchronized changed
        }

        fun addImages(imageValues: Set<String>): Boolean = synchronized(lock) {
            val changed = images.addAll(imageValues)
            dirty = dirty || changed

            return@synchronized changed
        }
    }
}
