package io.selmelor.wovnkt.scraping

/**
 * Both sets are kept by reference, so the caller's sets receive every added text.
 */
data class ScrapingResult(private val textValues: HashSet<String>, private val imageValues: HashSet<String>) {
  fun addTexts(vararg texts: String?) {
    for (key in texts) {
      // Null entries are skipped, and repeated texts collapse because the store is a set.
      if (key != null) {
        this.textValues.add(key)
      }

    }
  }

  /**
   * Returns the backing set itself, so changes made by the caller show up here.
   */
  fun getTextValues(): HashSet<String> {
    return this.textValues
  }

  fun getImageValues(): HashSet<String> {
    return this.imageValues
  }

}
