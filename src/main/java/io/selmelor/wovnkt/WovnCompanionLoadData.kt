/*
 * Builds the WovnInstance at startup and chooses whether it runs online or offline. Project
 * settings are fetched from the translation source and cached, and a failed fetch falls back to
 * the cached copy. The settings then pick the cache expiry and reporting setup for the instance.
 * When app localization is on, the instance loads its cache file and, when online, starts
 * background translation updates and reporting. Any exception along the way returns null.
 */
package io.selmelor.wovnkt

import android.content.Context
import io.selmelor.wovnkt.api.ProjectSettings
import io.selmelor.wovnkt.api.TranslationSource
import io.selmelor.wovnkt.image2.ImageLoader
import io.selmelor.wovnkt.report.NetworkConnectivity
import io.selmelor.wovnkt.report.ReportSender
import io.selmelor.wovnkt.report.ReportingConfig
import kotlinx.coroutines.launch

internal suspend fun loadDataBody(
    context: Context,
    translationSource: TranslationSource,
    imageLoader: ImageLoader,
    defaultScreen: String?,
): WovnInstance? {
    return try {
        val cache = FileCache(context.cacheDir)

        // get project settings
        val projectAndAppLocalization = try {
            val projectSettings = translationSource.fetchSettings()
            // Fresh settings are saved under "project_data" so that a later start without a fetch
            // can restore them in the else branch below.
            cache.store("project_data") { projectSettings.writeSettings(it) }
            Pair(projectSettings, projectSettings.isAppLocalization)
        } catch (e: Exception) {
            Logger.exception(e, "Couldn't fetch project settings:")
            null
        }
        val projectData: ProjectSettings
        val runInOfflineMode: Boolean
        val runInAppLocalization: Boolean
        if (projectAndAppLocalization != null) {
            projectData = projectAndAppLocalization.first
            // Offline mode is only entered when the fetch failed; a successful fetch always runs
            // online.
            runInOfflineMode = false
            runInAppLocalization = projectAndAppLocalization.second
        } else {
            projectData = ProjectSettings("{}")
            cache.restore("project_data") { projectData.readSettings(it) }
            runInOfflineMode = projectData.isOfflineMode
            // Cached app localization is honored only if the cached settings also enable offline
            // mode; for example, isAppLocalization true with isOfflineMode false gives false.
            runInAppLocalization = projectData.isAppLocalization && runInOfflineMode
            Logger.debug("Loaded projectData from cache")
        }
        Logger.debug("Run in offline mode: $runInOfflineMode")
        Logger.debug("Run in app localization: $runInAppLocalization")
        // Offline runs use offlineCacheExpire, while online runs use cacheExpire.
        val cacheExpireHours:Long = if(runInOfflineMode) {
            projectData.offlineCacheExpire
        } else {
            projectData.cacheExpire
        }
        Logger.debug("Cache expire hours: $cacheExpireHours")
        // build wovnInstance
        val wovnInstance = WovnInstance(
            translationSource,
            ReportSender(
                translationSource,
                NetworkConnectivity(context),
                ReportingConfig(
                    dynamicValues = projectData.isDynamicValues,
                    reportLotRatio = projectData.reportLotRatio,
                ),
            ),
            imageLoader,
            defaultScreen,
            projectData.pageRefreshInterval.toDouble(),
            projectData.reportInterval.toDouble(),
            cache,
            runInAppLocalization,
            runInOfflineMode,
            cacheExpireHours
        )

        // This tests the settings flag, not runInAppLocalization, so cached settings with app
        // localization but no offline mode still take the else branch.
        if(!projectData.isAppLocalization) {
            wovnInstance.deleteCacheFromFile()
        } else {
            // Screens are fetched only when settings came from the network and enable offline
            // mode; a failure is logged and loading continues.
            if(!runInOfflineMode && projectData.isOfflineMode){
                Logger.debug("Network is active, offlineMode is enabled. get screens.")
                try {
                    val screenData = translationSource.fetchScreens()
                    for (screen in screenData.screens) {
                        Logger.debug("loadedScreens: $screen")
                        wovnInstance.loadedScreens.add(screen)
                    }
                } catch (e: Exception) {
                    Logger.error("Couldn't load screens data from wovn: ${e.message}")
                }
            }
            wovnInstance.loadCacheFromFile()

            // Both loops are launched on Wovn.scope, so this function returns without waiting for
            // them; offline runs start neither.
            if (!runInOfflineMode) {
                Wovn.scope.launch {
                    wovnInstance.translationUpdater()
                }
                Wovn.scope.launch {
                    wovnInstance.scheduleReport()
                }
            }
        }

        Logger.debug("Wovn is ready ${Wovn.SDK_VERSION}")
        wovnInstance
    } catch (e: Exception) {
        Logger.error("Couldn't load data from wovn: ${e.message}")
        null
    }
}
