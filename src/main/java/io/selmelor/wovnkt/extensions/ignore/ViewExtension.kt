package io.selmelor.wovnkt.extensions.ignore

import android.view.View

/**
 * Ignore state of this view.
 * Ignoring the View prevents it from being translated.
 */
var View.wovnIgnore: Boolean
  get() = IgnoredValues.isIgnored(this)
  set(value) {
    if (value) {
      IgnoredValues.setIgnore(this)
    } else {
      IgnoredValues.setUnignored(this)
    }
  }

/**
 * The View is ignored flag.
 * If a parent component is ignored, its child components are also ignored.
 * Return the ignored state of all parents as well.
 */
fun View.hasWovnIgnoreIncludeParents(): Boolean {
  // Walks up the parent chain, stopping at the first ignored ancestor, or returns false once the
  // parent is not a View.
  var view = this
  while (!view.wovnIgnore) {
    val parent = view.parent
    if (parent !is View) return false
    view = parent
  }
  return true
}
