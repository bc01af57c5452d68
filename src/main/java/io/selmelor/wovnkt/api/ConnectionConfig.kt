package io.selmelor.wovnkt.api

/**
 * This class is a model class for the server environment.
 * When initialize the WovnInitProvider class,
 * ConnectionConfig prepares the URL for the API call.
 */
internal class ConnectionConfig(env: String, useHttp: Boolean, val token: String, val auth: String?, host: String? = null) {
    val apiUrl: String
    val reportUrl: String

    init {
        // An unknown env falls back to PRODUCTION without any error, so "stg9" gets production
        // hosts.
        val environment = Environment.values().associateBy { it.env }
            .getOrElse(env) { Environment.PRODUCTION }
        // DEVELOP is forced to http whatever useHttp says.
        val scheme = if (environment === Environment.DEVELOP || useHttp) "http" else "https"
        // A host setting replaces the environment's hosts.
        apiUrl = "$scheme://${host ?: environment.cdnHost}"
        reportUrl = "$scheme://${host ?: environment.reportHost}"
    }
}
