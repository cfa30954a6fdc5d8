package com.pelvetia.acetech.util

import android.content.Context
import android.net.Uri
import com.pelvetia.acetech.network.HttpFetcher
import java.io.File
import java.io.IOException

/**
 * Firmware files kept in the app's storage.
 */
object FileStorage {
    /**
     * Downloads the file at url into the app's firmware folder (named after the URL's last path
     * segment) and returns it; throws IOException when the download fails.
     */
    @JvmStatic
    fun getFile(context: Context, url: String): File {
        val data = HttpFetcher.fetchBytes(context, url)
        if (data == null || data.isEmpty()) {
            throw IOException("download failed: $url")
        }
        val dir = File(context.filesDir, "firmware")
        dir.mkdirs()
        val file = File(dir, Uri.parse(url).lastPathSegment ?: "firmware.bin")
        file.writeBytes(data)
        return file
    }
}
