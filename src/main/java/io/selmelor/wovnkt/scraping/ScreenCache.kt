/*
 * Records the screen name each view and each menu was last seen on, in two separate weakly keyed
 * maps, so an entry goes away once its view or menu is garbage-collected. Each map guards every
 * read and write with its own lock.
 */
package io.selmelor.wovnkt.scraping

import android.view.Menu
import android.view.View
import java.util.WeakHashMap

internal class ScreenCache {
  private val viewScreens = WeakScreenMap<View>()
  private val menuScreens = WeakScreenMap<Menu>()

  fun getViewScreens(): WeakScreenMap<View> {
    return this.viewScreens
  }

  fun getMenuScreens(): WeakScreenMap<Menu> {
    return this.menuScreens
  }

  class WeakScreenMap<T> {
    private val lock = Any()
    private var screens: WeakHashMap<T, String> = WeakHashMap()

    fun setScreen(o: T, screen: String) {
      synchronized(this.lock) {
        this.screens[o] = screen
      }
    }

    fun removeView(o: T) {
      synchronized(this.lock) {
        this.screens.remove(o)
      }
    }

    fun snapshot(): Map<T, String> {
      synchronized(this.lock) {
        // Returns a new weak copy, so callers can iterate it without holding the lock while the
        // cache keeps changing.
        return WeakHashMap(this.screens)
      }
    }

    fun filterByScreens(screenSet: Set<String>): Map<T, String> {
      synchronized(this.lock) {
        val map = WeakHashMap<T, String>()
        for ((key, value) in this.screens) {
          if (screenSet.contains(value)) {
            map[key] = value
          }
        }

        return map
      }
    }
  }
}
