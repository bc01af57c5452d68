/*
 * Saves and loads values as gzip-compressed Java serialization streams, one file per key named
 * with a ".gz" suffix in the given directory. Callers write or read the object streams themselves
 * through the callbacks passed to store and restore. store writes to a temporary file and then
 * renames it into place. IO failures in store and restore are logged and reported through
 * ErrorReport instead of thrown.
 */
package io.selmelor.wovnkt

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Random
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class FileCache(private val dir: File) {
    val b64opt = android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP or android.util.Base64.URL_SAFE
    val random = Random()
    private fun gzipName(key: String): String = key + ".gz"

    fun store(key: String, callback: (ObjectOutputStream) -> Unit) {
        try {
            val keyN = gzipName(key)
            // The random suffix keeps stores of the same key from sharing one temp file. Only the
            // finished file is renamed to the key's name, so restore never opens a half-written
            // stream.
            val tmpFile = File(this.dir, keyN + "_tmp_" + random.nextInt().toString())
            // The nested use blocks close the object, gzip and file streams in that order, which
            // writes the gzip trailer before the rename.
            FileOutputStream(tmpFile).use { fos ->
                GZIPOutputStream(fos).use { gos ->
                    ObjectOutputStream(gos).use { oos ->
                        callback(oos)
                    }
                }
            }

            val destFile = File(this.dir, keyN)
            tmpFile.renameTo(destFile)
            Logger.verboseCache("Saved cache to file with $key")
        } catch (e: IOException) {
            ErrorReport.error(this, ErrorType.FILE, "store fail", mapOf("key" to key), e.message)
            Logger.exception(e, "store $key")
        }
    }

    fun restore(key: String, callback: (ObjectInputStream) -> Unit) {
        try {
            val cacheFile = File(this.dir, gzipName(key))
            // A missing file is not an error: the callback is not called and nothing is reported.
            if (!cacheFile.exists()) {
                Logger.verboseCache("Skip loading cache because file does not exists by $key")
            } else {
                FileInputStream(cacheFile).use { fis ->
                    GZIPInputStream(fis).use { gis ->
                        ObjectInputStream(gis).use { ois ->
                            callback(ois)
                        }
                    }
                }
                Logger.verboseCache("Loaded cache from a file by $key")
            }
        } catch (e: IOException) {
            ErrorReport.error(this, ErrorType.FILE, "restore fail", mapOf("key" to key), e.message)
            Logger.exception(e, "restore $key")
        }
    }

    fun delete(key: String) {
        try {
            // A key with no file does nothing here, but the log line is still written.
            File(this.dir, gzipName(key)).delete()
            Logger.verboseCache("cache file $key has been deleted")
        } catch (e: IOException) {
            Logger.exception(e, "delete $key")
        }
    }
}
