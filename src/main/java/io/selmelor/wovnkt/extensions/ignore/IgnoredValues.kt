package io.selmelor.wovnkt.extensions.ignore

import android.view.View
import io.selmelor.wovnkt.Wovn
import java.util.WeakHashMap

/**
 * Class that holds the ignored status of views within the system.
 */
class IgnoredValues {
  companion object {

    /**
     * States of ignored views.
     */
    internal var ignoredViews =  WeakHashMap<View, Boolean>();

    /**
     * Returns the ignored state of a view.
     *
     * @param view target view to be examined
     */
    fun isIgnored(view: View): Boolean {
      // A view with no entry counts as not ignored.
      return ignoredViews[view] ?: false
    }

    /**
     * Ignoring the view.
     *
     * @param view View to be ignored.
     */
    fun setIgnore(view: View) {
      ignoredViews[view] = true
      // Also reverts translation already on the view; clearing the flag later does not re-apply
      // it.
      Wovn.undoViewTranslation(view)
    }

    /**
     * Not to ignore the specified view.
     * If it is not ignored from the beginning, nothing is done.
     *
     * @param view View that should not be ignored.
     */
    fun setUnignored(view: View) {
      ignoredViews.remove(view)
    }
  }
}
