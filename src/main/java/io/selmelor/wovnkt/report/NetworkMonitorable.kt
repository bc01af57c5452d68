/*
 * Answers whether Wi-Fi is connected; ReportSender holds uploads until it is.
 */
package io.selmelor.wovnkt.report

interface NetworkMonitorable {
    fun isWifiConnected(): Boolean
}
