/*
 * Drives the example end to end under Robolectric: starts the StubTranslationServer from
 * stubs/data.json, marks the network as Wi-Fi, runs WovnInitProvider, builds ExampleActivity and
 * prints its state after each language change. settle is called after every call that starts SDK
 * work, because WovnInstance posts its view and menu changes to the main looper, and under
 * Robolectric those posts only run when the looper is idled. The server is stopped in finally so
 * the port is freed even when a step throws.
 */
package io.selmelor.wovnkt.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.selmelor.wovnkt.Lang
import io.selmelor.wovnkt.Wovn
import io.selmelor.wovnkt.WovnInitProvider
import io.selmelor.wovnkt.stubs.StubTranslationServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the example app as a host would (`mvn -B test -Dtest=ExampleApp`): the stub translation API,
 * the SDK's provider, the example screen in English, Japanese and English again, then what the
 * server recorded from the reports.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Port 18765 must match the host in ExampleActivity.IMAGE_URL, or the picture's
        // translation lookup and image loading would miss.
        val server = StubTranslationServer(File("stubs/data.json"), 18765)
        try {
            // Done before the provider starts, so a Wi-Fi check through ConnectivityManager
            // already sees a connection when reporting begins.
            reportWifi(RuntimeEnvironment.getApplication())
            Robolectric.setupContentProvider(WovnInitProvider::class.java)
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            settle()
            show("Started", activity)
            Wovn.changeLang(Lang.japanese)
            settle()
            show("After changeLang(ja)", activity)
            Wovn.changeLang(Lang.english)
            settle()
            show("After changeLang(en)", activity)
            // scheduleReport only sends after waiting reportInterval seconds, so this pause gives
            // at least one report time to reach the server before it is printed.
            Thread.sleep(2500)
            println("Recorded by the server from the reports: ${server.reported}")
        } finally {
            server.stop()
        }
    }

    private fun show(step: String, activity: ExampleActivity) {
        // Reads the spinner's current adapter, which after translation may be a different adapter
        // from the one the activity created.
        val items = (0 until activity.fruit.adapter.count).map { activity.fruit.adapter.getItem(it) }
        val menu = activity.menu!!
        println("== $step (current language: ${Wovn.getCurrentLang()})")
        println("text: ${activity.greeting.text} | hint: ${activity.name.hint} | switch: ${activity.notifications.textOn}/${activity.notifications.textOff}")
        println("spinner: $items | menu: ${menu.getItem(0).title}, ${menu.getItem(1).title} > ${menu.getItem(1).subMenu!!.getItem(0).title}")
        println("image: ${Wovn.imageUrl(activity.picture)} | translate(\"Hello\"): ${Wovn.translate("Hello")}")
    }

    companion object {
        /** Lets every pending SDK job finish and runs what it posted to the main thread. */
        fun settle() {
            // Repeated so that jobs started by main-thread work, and main-thread work posted by
            // jobs, are drained as well; the sleep gives other threads time between rounds.
            repeat(5) {
                Wovn.waitAll()
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
        }

        fun reportWifi(context: Context) {
            // Adds the Wi-Fi transport to the active network in Robolectric's ConnectivityManager
            // shadow.
            val manager = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        }
    }
}
