/*
 * Holds the reporting settings; ReportSender reads only reportLotRatio from them.
 */
package io.selmelor.wovnkt.report

data class ReportingConfig(
    private val dynamicValues: Boolean,
    val reportLotRatio: Double?
)
