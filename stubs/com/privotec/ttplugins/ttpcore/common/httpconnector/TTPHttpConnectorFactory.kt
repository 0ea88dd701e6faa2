// Stand-in for the plug-in SDK core's HTTP connector (served by no registry): a blocking download through java.net.URL,
// so http: and file: URLs both work.
package com.privotec.ttplugins.ttpcore.common.httpconnector

import android.util.Log
import java.io.File
import java.net.URL

class TTPHttpConnectorFactory {
    fun createHttpConnector(): TTPHttpConnector = TTPHttpConnector()
}

class TTPHttpConnector {
    companion object {
        private const val TAG = "TTPHttpConnector"
    }

    // Saves the URL's content as dir/<its last path segment, spaces as _ and runs of dots as one>; on failure leaves no file.
    fun startDownload(url: String, dir: String) {
        val fileName = url.substringAfterLast('/').replace(" ", "_").replace(Regex("[.][.]+"), ".")
        val file = File(dir, fileName)
        runCatching {
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }.onFailure { e ->
            Log.e(TAG, "startDownload: failed to download $url: $e")
            file.delete()
        }
    }
}
