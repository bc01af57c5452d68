/*
 * Buffers screen values and uploads them through TranslationSource when sendReports runs on Wi-Fi
 * and this instance was sampled in at construction.
 */
package io.selmelor.wovnkt.report

import io.selmelor.wovnkt.Logger
import io.selmelor.wovnkt.api.TranslationSource
import java.util.Random

class ReportSender(
    private val translationSource: TranslationSource,
    private val networkMonitorable: NetworkMonitorable,
    config: ReportingConfig
) {

    private val enabled = config.shouldReport()
    private val buffer = ReportBuffer()

    /**
     * Empty sets are skipped so they never create an empty screen entry.
     */
    fun addValues(textValues: Set<String>, imageValues: Set<String>, screen: String) {
        if (textValues.isNotEmpty()) {
            buffer.addTextValues(textValues, screen)
        }

        if (imageValues.isNotEmpty()) {
            buffer.addImageValues(imageValues, screen)
        }
    }

    suspend fun sendReports() {
        if (!enabled || !networkMonitorable.isWifiConnected()) {
            return
        }

        val screenAndValues = buffer.drain() ?: return

        var screenCount = 0
        var textCount = 0
        var imageCount = 0

        for ((screenName, screenValues) in screenAndValues) {
            // A screen unchanged since its last snapshot is skipped; a changed one uploads all its
            // accumulated values, not just the new ones.
            val (texts, images) = screenValues.takeSnapshot() ?: continue

            if (texts.isNotEmpty()) {
                Logger.verboseReport(screenName, "text", texts)
            }

            if (images.isNotEmpty()) {
                Logger.verboseReport(screenName, "image", images)
            }

            translationSource.uploadChanges(texts, images, screenName)
            screenCount += 1
            textCount += texts.size
            imageCount += images.size
        }
        Logger.verbose("report done for $screenCount screens, $textCount text, $imageCount images")
    }

    /**
     * Null or 1.0 always reports; otherwise the instance reports when the ratio exceeds a random
     * value in [0, 1), so 0.25 reports about a quarter of the time and 0 never does.
     */
    private fun ReportingConfig.shouldReport(): Boolean {
        val reportLotRatio = this.reportLotRatio
        return !((reportLotRatio != null) && (reportLotRatio != 1.0) &&
            !(reportLotRatio > Random().nextDouble()))
    }
}
