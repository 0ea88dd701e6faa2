/*
 * Fetches a zip archive named by a feature config, checks it against an MD5 from the config's
 * meta-data, unpacks it under the app's files directory and returns a JSON map from entry name to
 * local path. downloadFeatureFiles reads url and checksum, then downloadAndUnzipFile first looks
 * in TTPLocalStorage for a record keyed by that checksum and reuses it only if every recorded file
 * still exists. Otherwise it calls downloadFileInInternalStorage, unzips the archive into a folder
 * named after it, and records the new paths under the checksum.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.regex.Pattern
import java.util.zip.ZipFile
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

object FilesConfigDownloader {
    const val TAG: String = "FilesConfigDownloader"
    const val DOWNLOADED_FILES_LOCATIONS_KEY = "downloaded_files_locations_key"
    val FILE_URL = "url"
    val FILE_MD5 = "md5checksum"
    /**
     * 2097152 is 2 × 1024 × 1024 bytes; a larger download is only logged as a warning and is still
     * used.
     */
    val MAX_FILE_SIZE = 2097152L // 2MB

    /**
     * Download the file specified in the new config and return potentially updated config containing paths to locally downloaded
     * files.
     */
    suspend fun downloadFeatureFiles(newConfig: JSONObject, context: Context, localStorage: TTPLocalStorage, httpConnectorFactory: TTPHttpConnectorFactory): Result<JSONObject>  {
        Log.d(TAG, "downloadFeatureFiles: for config: ${newConfig}")

        val resultJson = JSONObject()
        // If url or checksum is missing, nothing is downloaded and a failure is returned.
        val (url, md5) = getUrlAndMd5FromConfig(newConfig) ?: run {
            Log.e(TAG, "downloadFeatureFiles: Url and/or md5 not found")
            return Result.failure(Exception("Url and/or md5 not found"))
        }
        val downloadResult = downloadAndUnzipFile(url, md5, context, localStorage, httpConnectorFactory)
        downloadResult.getOrNull()?.let {
            // The copy runs before the failure check, but resultJson is dropped when the download
            // failed, so the copy has no effect in that case.
            it.keys.forEach { key ->
                runCatching {
                    resultJson.put(key, it[key])
                }
            }
        }
        downloadResult.exceptionOrNull()?.let { e ->
            Log.e(TAG, "downloadFeatureFiles: Failed to download/unzip file: $e")
            return Result.failure(e)
        }

        // add meta_data
        if (newConfig.has(FeatureConfig.CONFIG_KEY_META_DATA)) {
            // The whole meta_data object is copied unchanged, so callers still see the checksum
            // next to the file paths.
            val metaData = newConfig.getJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)
            resultJson.put(FeatureConfig.CONFIG_KEY_META_DATA, metaData)
        }

        return Result.success(resultJson)
    }

    /**
     * Returns null only when the "parameters" object or the meta-data object is absent; a missing
     * key inside either comes back as optString's default rather than null.
     */
    private fun getUrlAndMd5FromConfig(newConfig: JSONObject): Pair<String, String>? {
        val url =
            newConfig.optJSONObject("parameters")?.optString(
                FILE_URL
            ) ?: return null
        val md5 =
            newConfig.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)?.optString(
                FILE_MD5
            ) ?: return null
        return Pair(url, md5)
    }

    private suspend fun downloadAndUnzipFile(url: String, md5: String, context: Context, localStorage: TTPLocalStorage, httpConnectorFactory: TTPHttpConnectorFactory): Result<HashMap<String, String>> {
        Log.d(TAG, "downloadAndUnzipFile: ${url}")
        // check if file is already downloaded
        Log.d(TAG, "downloadAndUnzipFile: check if file is already downloaded: ${url}")
        // The cache is keyed by checksum, not by url, so two urls with the same MD5 share one set
        // of extracted files.
        val alreadyDownloadedFiles = getZipContentsLocationsIfAlreadyDownloaded(md5, localStorage)
        if (!alreadyDownloadedFiles.isNullOrEmpty()) {
            Log.d(TAG, "downloadAndUnzipFile: file already downloaded, will use that; for file: ${url}")
            return Result.success(alreadyDownloadedFiles)
        }

        val downloadResult = downloadFileInInternalStorage(url, md5, context, httpConnectorFactory)
        if (downloadResult.isSuccess) {
            val fileName = downloadResult.getOrThrow()
            // The archive is expected at filesDir/fileName, so the download must have written it
            // there under that same derived name.
            val file = File(getDir(context, fileName))
            // For "My_File.zip" the contents go to filesDir/My_File.
            val destination = getDir(context, fileName.replace(".zip", ""))
            val zipFiles = unzipFile(file, destination)
            // An archive with no file entries, or with every entry skipped by the path check,
            // counts as a failed unzip and is not cached.
            if (zipFiles.isEmpty()) {
                Log.w(TAG, "downloadAndUnzipFile: no unzipped files found")
                return Result.failure(Exception("failed to unzip file"))
            }
            saveFileDownloaded(md5, localStorage, zipFiles)
            return Result.success(zipFiles)
        } else {
            downloadResult.exceptionOrNull()?.let {
                return Result.failure(it)
            }
        }
        return Result.failure(Exception("json file object doesn't contain '${FILE_URL}' or '${FILE_MD5}'"))
    }

    private fun saveFileDownloaded(md5: String, localStorage: TTPLocalStorage, filesMap: HashMap<String, String>)
    {
        val resultJson = JSONObject()
        filesMap.forEach { entry ->
            runCatching {
                resultJson.put(entry.key, entry.value)
            }
        }
        // The stored value is a JSON object of entry name to path, under the key prefix followed
        // by the checksum.
        localStorage.setString("$DOWNLOADED_FILES_LOCATIONS_KEY$md5", resultJson.toString())
    }

    private fun getZipContentsLocationsIfAlreadyDownloaded(md5: String, localStorage: TTPLocalStorage): HashMap<String, String>?  {
        // The returns inside this block leave the whole function, because runCatching and let are
        // inline; only an exception, or no stored value, reaches the warning below.
        runCatching {
            localStorage.getString("$DOWNLOADED_FILES_LOCATIONS_KEY$md5")?.let { savedFilesListJson ->
                val savedFilesList = JSONObject(savedFilesListJson)

                val hashMap = hashMapOf<String, String>()
                savedFilesList.keys().forEach {
                    val file = File(savedFilesList.getString(it))
                    // A single missing file invalidates the whole record, so the archive is
                    // downloaded and unpacked again rather than partly reused.
                    if (!file.exists()) {
                        Log.w(TAG, "getZipContentsLocationsIfAlreadyDownloaded: file ${savedFilesList.getString(it)} not found in storage, will re-download zip")
                        return null
                    }

                    val fileLocation = savedFilesList.getString(it)
                    hashMap[it] = fileLocation
                }

                return hashMap
            }
        }
        Log.w(TAG, "getZipContentsLocationsIfAlreadyDownloaded: error getting saved files list, will re-download zip")
        return null
    }

    fun unzipFile(zipFilePath: File, destDirectory: String): HashMap<String, String> {
        val hashMap = hashMapOf<String, String>()

        val destDir = File(destDirectory)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        // The trailing separator stops a sibling folder that shares the prefix, such as
        // "My_File2", from passing the check.
        val destDirCanonical = destDir.canonicalPath + File.separator
        ZipFile(zipFilePath).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                zip.getInputStream(entry).use { input ->
                    val filePath = destDirectory + File.separator + entry.name
                    // skip entries that would end up outside the destination directory
                    if (!File(filePath).canonicalPath.startsWith(destDirCanonical)) {
                        return@use
                    }
                    if (!entry.isDirectory) {
                        // if the entry is a file, extract it
                        extractFile(input, filePath)
                        // Only file entries are recorded, keyed by their name inside the archive;
                        // directories leave no map entry.
                        hashMap[entry.name] = filePath
                    } else {
                        // if the entry is a directory, make the directory
                        val dir = File(filePath)
                        dir.mkdir()
                    }
                }
            }
        }

        return hashMap
    }

    private fun extractFile(inputStream: InputStream, destFilePath: String) {
        val file = File(destFilePath)
        // Parent folders are created first because an entry such as "a/b.json" can come before, or
        // without, its "a/" directory entry.
        file.parentFile?.mkdirs()
        file.createNewFile()
        val bos = BufferedOutputStream(FileOutputStream(file))
        val bytesIn = ByteArray(4096)
        var read: Int
        while (inputStream.read(bytesIn).also { read = it } != -1) {
            bos.write(bytesIn, 0, read)
        }
        bos.close()
    }

    private suspend fun downloadFileInInternalStorage(
        link: String,
        md5: String,
        context: Context,
        httpConnectorFactory: TTPHttpConnectorFactory
    ): Result<String> = suspendCoroutine { continuation ->
        Log.d(TAG, "downloadFileInInternalStorage: ${link}")

        // fix file name to ensure no spaces nor multiple dots.
        val filename = link.split(File.separator).last().replace(" ", "_").replace(Pattern.compile("[.][.]+").toRegex(), ".")

        // The result of startDownload is not read; the code goes on to look for the file at
        // filesDir/filename.
        httpConnectorFactory.createHttpConnector().startDownload(link, context.filesDir.path)

        val file = File(getDir(context, filename))
        if (file.length() > MAX_FILE_SIZE) {
            Log.w(TAG, "downloadFileInInternalStorage: file: ${link} is larger than max recommended file size.")
        }
        if (!file.validateMD5(md5)) {
            Log.w(TAG, "downloadFileInInternalStorage: file: ${link} failed md5 validation, is corrupted.")
            // The continuation is resumed exactly once on each path, and the early return keeps
            // the success resume below from running as well.
            continuation.resume(Result.failure(Exception("file md5 validation failed")))
            return@suspendCoroutine
        }
        continuation.resume(Result.success(filename))
    }

    private fun File?.validateMD5(md5: String): Boolean {
        // A missing file fails validation, so an absent download is reported as an MD5 failure.
        if (this == null || !exists()) return false
        val digest = MessageDigest.getInstance("MD5")
        val inputStream = FileInputStream(this)
        val buffer = ByteArray(8192)
        var len: Int
        try {
            while (inputStream.read(buffer).also { len = it } > 0) {
                digest.update(buffer, 0, len)
            }
            // Each byte is printed as two lowercase hex digits, for example 0x0A as "0a", and the
            // comparison is case-sensitive, so the config must give the checksum in lowercase.
            val md5sum = digest.digest().joinToString("") { "%02x".format(it) }
            return md5sum == md5
        } finally {
            try {
                inputStream.close()
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Every file and folder this object handles is resolved against context.filesDir.
     */
    private fun getDir(context: Context, fName: String): String {
        return "${context.filesDir.path}${File.separator}$fName"
    }

}
