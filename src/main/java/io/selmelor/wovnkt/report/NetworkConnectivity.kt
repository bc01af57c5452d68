/*
 * Reports whether the device's active network runs over Wi-Fi. From Android M on it uses the
 * capabilities API, and before M it uses the older NetworkInfo API.
 */
package io.selmelor.wovnkt.report

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

class NetworkConnectivity(private val context: Context) : NetworkMonitorable {

    @Suppress("DEPRECATION")
    override fun isWifiConnected(): Boolean {
        // A missing connectivity service throws instead of returning false.
        val connManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: throw IllegalStateException("No connectivity manager present")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No active network, or no capabilities for it, counts as not on Wi-Fi.
            val connectivity = connManager.activeNetwork ?: return false
            val capabilities = connManager.getNetworkCapabilities(connectivity) ?: return false

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } else {
            // Connection state
            val networkInfo = connManager.activeNetworkInfo ?: return false

            return networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI
        }
    }
}
