/*
 * Collects scraped text and image values into sets; addTexts skips null arguments.
 */
package io.selmelor.wovnkt.scraping

data class ScrapingResult(val textValues: HashSet<String>, val imageValues: HashSet<String>) {
  fun addTexts(vararg texts: String?) {
    for (key in texts) {
      if (key != null) {
        this.textValues.add(key)
      }

    }
  }

}
