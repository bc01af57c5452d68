/*
 * Starts the SDK when Android creates this content provider. onCreate runs initialize, which reads
 * the wovn.properties asset and builds a ConnectionConfig and an ApiClient from it. It then sets
 * up error reporting with the token and environment and hands the client and an optional default
 * screen to Wovn.loadData. A missing asset or a missing token key raises WovnInitException, which
 * onCreate catches and logs. The query, insert, update, delete and getType overrides only return
 * null or zero.
 */
package io.selmelor.wovnkt

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import io.selmelor.wovnkt.api.ApiClient
import io.selmelor.wovnkt.api.ConnectionConfig
import io.selmelor.wovnkt.api.Environment
import java.io.IOException
import java.util.Properties

internal class WovnInitProvider : ContentProvider() {
    /**
     * Aborts initialize early; only onCreate catches it.
     */
    class WovnInitException(message: String) : Exception(message)

    // -----------------------------
    // initialization of the SDK
    // -----------------------------

    private fun initialize() {
        /**
         * ContentProvider.context is nullable, so a local copy lets the null check smart-cast it
         * for the calls below.
         */
        val context = context
        if (context === null) {
            Logger.error("Cannot get context")
            return
        }

        /**
         * `use` closes the asset stream even if loading fails. A missing or unreadable file turns
         * the IOException into WovnInitException.
         */
        val props: Properties = try {
            context.assets.open("wovn.properties").use { propStream ->
                val props = Properties()
                props.load(propStream)
                props
            }
        } catch (e: IOException) {
            Logger.error("Cannot read wovn.properties")
            throw WovnInitException("Cannot read wovn.properties")
        }

        val cfg: ConnectionConfig
        val env: String
        /**
         * token is the only required key; every other property has a default or may stay null.
         */
        val token = props.getProperty("token")
        if (token !== null) {
            // An unknown value such as "stg9" makes ConnectionConfig fall back to PRODUCTION
            // hosts, while ErrorReport.setup still receives "stg9" as written.
            env = props.getProperty("env") ?: Environment.PRODUCTION.env
            // String.toBoolean is true only for "true" in any case, so "yes" or "1" means HTTPS.
            val useHttp = props.getProperty("useHTTP")?.toBoolean() ?: false
            val auth = props.getProperty("auth")
            // A non-null host replaces both the API and report hosts of the chosen environment.
            cfg = ConnectionConfig(env, useHttp, token, auth, props.getProperty("host"))
        } else {
            Logger.error("wovn.properties doesn't have `token` key")
            throw WovnInitException("wovn.properties doesn't have `token` key")
        }

        val client = ApiClient(cfg)

        /**
         * May be null when the key is absent.
         */
        val defaultScreen = props.getProperty("screen")

        // and set up error reporting
        ErrorReport.setup(token, env)

        // kick it off
        Wovn.loadData(context, client, defaultScreen)
    }

    /**
     * Only WovnInitException is caught here; any other exception thrown during initialize
     * propagates out of onCreate.
     */
    override fun onCreate(): Boolean {
        try {
            initialize()
        } catch (e: WovnInitException) {
            Logger.error("WOVN initialization failed. It would not work")
        }
        return false
    }

    // -----------------------------------
    // Just implements because it was req.
    // -----------------------------------

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
