/*
 * Keeps locally stored firmware in step with a remote JSON document. fetchDoc downloads the
 * document, passes its "odo" value to AmmoSettings and refills the shared firmwareInfos list,
 * which is only touched under a lock on the repository. fetchFw then compares one model's entries
 * with the rows from FirmwareDao and calls storeFirmwareFile for each stale one. fetchFw only
 * reads the list, so fetchDoc must run first; downloadAceTargetFw runs both in that order on the
 * IO dispatcher.
 */
package com.pelvetia.acetech.viewmodel

import android.content.Context
import android.util.Log
import com.pelvetia.acetech.AmmoSettings
import com.pelvetia.acetech.db.FirmwareDao
import com.pelvetia.acetech.firmware.FirmwareInfo
import com.pelvetia.acetech.network.HttpFetcher
import com.pelvetia.acetech.util.BinaryCodec
import com.pelvetia.acetech.util.FileStorage
import com.pelvetia.acetech.util.VersionUtils.isSameVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class FwRepository(private val context: Context) {
    private var docJson: String? = null
    private val firmwareInfos = ArrayList<FirmwareInfo>()

    /**
     * Runs fetchFw for a fixed model name only when fetchDoc succeeds, so a failed document fetch
     * leaves stored firmware untouched.
     */
    suspend fun downloadAceTargetFw() {
        withContext(Dispatchers.IO) {
            val docDownloadResult = fetchDoc()
            if (docDownloadResult is Result.Success) {
                fetchFw("AceTarget")
            }
        }
    }

    /**
     * Returns Success when the document is non-empty and parses, and Failure when it is null,
     * empty or throws JSONException.
     */
    internal suspend fun fetchDoc(): Result<String> {
        return withContext(Dispatchers.IO) {
            synchronized(this@FwRepository) {
                // Cleared first so entries from an earlier fetch never mix with this one; if
                // parsing fails partway, entries added before the error stay.
                firmwareInfos.clear()
            }
            docJson = HttpFetcher.fetchString(context, "https://files.vendor.example/document.json")
            if (!docJson.isNullOrEmpty()) {
                try {
                    val jsonObject = JSONObject(docJson)

                    val odo = jsonObject.getString("odo")
                    val odoInt = odo.toInt();
                    Log.d("FWRepository", "odo is $odoInt")
                    AmmoSettings.getInstance(context).setOdo(odoInt)

                    val jsonArray = jsonObject.getJSONArray("firmware")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val firmwareInfo = FirmwareInfo(jsonObject)

                        synchronized(this@FwRepository) {
                            firmwareInfos.add(firmwareInfo)
                        }
                    }
                    return@withContext Result.Success("ok")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return@withContext Result.Failure(Exception("doc download failed."))
                }
            } else {
                return@withContext Result.Failure(Exception("doc download failed."));
            }
        }
    }

    internal suspend fun fetchFw(model: String) {
        withContext(Dispatchers.IO) {
            Log.d("FWRepository", "fetchFw:$model")
            synchronized(this@FwRepository) {
                // The lock is held for the whole comparison and every file store, so fetchDoc
                // cannot clear the list meanwhile.
                val docFwInfos = firmwareInfos.filter { fw -> fw.model.equals(model) }
                Log.d("FWRepository", "docFwInfos size:${docFwInfos.size}")

                val firmwareDao = FirmwareDao(context)
                // May return null, in which case every document entry counts as unsaved.
                val savedFirmwares = firmwareDao.findAllFirmware(model)

                for (docFwInfo in docFwInfos) {
                    Log.d("FWRepository", "docFwInfo $docFwInfo")
                    // Matches a saved row to a document entry by model and fileSelect, taking the
                    // first when several match.
                    val savedFwInfo: FirmwareInfo? = savedFirmwares?.firstOrNull {
                        it.model.equals(model) && it.fileSelect == docFwInfo.fileSelect
                    }
                    Log.d("FWRepository", "savedFwInfo $savedFwInfo")

                    // The entry is stored when any check fails; the checks run left to right, so
                    // the file is only validated on a saved row with a path. Example: the document
                    // lists fileSelect 1 and 2, and the saved rows hold only 1, with the same
                    // version and a valid file, so only 2 is stored.
                    if (savedFwInfo == null || !isSameVersion(savedFwInfo.version, docFwInfo.version)
                        || savedFwInfo.file == null || !BinaryCodec.isValidBinary(savedFwInfo.file!!)
                    ) {
                        Log.w("FWRepository", "Download $docFwInfo")
                        storeFirmwareFile(
                            docFwInfo.model,
                            docFwInfo.fileSelect,
                            docFwInfo.url,
                            docFwInfo.version
                        )
                    }
                }
            }
        }
    }

    /**
     * Uses url as the file name, writes the file's absolute path to the database and returns it in
     * Success; any exception gives Failure.
     */
    private fun storeFirmwareFile(
        model: String,
        fileSelect: Int,
        fileName: String,
        version: String
    ): Result<String> {
        return try {

            // Save the downloaded file.
            val storedFirmwareFile = FileStorage.getFile(context, fileName)
            val firmwareDao = FirmwareDao(context)
            // numRows counts the rows whose file column changed, which tells whether a row for
            // this model and fileSelect exists.
            var numRows = firmwareDao.updateFirmwareField(
                model,
                fileSelect,
                "file",
                storedFirmwareFile.absolutePath
            )
            Log.d("FWRepository", "update file path, numRows:$numRows")
            // When the firmware data is not found, files may have been downloaded for the first time.
            if (numRows == 0) {
                // Example: the first store for a model and fileSelect 1 gives numRows 0 and
                // inserts a row with the version; a later store gives numRows 1 and only updates
                // the version.
                val id = FirmwareDao(context).insertFirmware(
                    FirmwareInfo(
                        model,
                        "",
                        version,
                        fileSelect,
                        storedFirmwareFile.absolutePath
                    )
                )
                Log.d("FWRepository", "insert id:$id")
            } else {
                numRows = FirmwareDao(context).updateFirmwareField(model, fileSelect, "version", version)
                Log.d("FWRepository", "update version, numRows:$numRows")
            }

            Log.d(
                "FWRepository",
                "download completed (model:$model, fileSelect:$fileSelect, version:$version), save:$storedFirmwareFile)"
            )

            Result.Success(storedFirmwareFile.absolutePath)
        } catch (e: Exception) {
            Log.e("FWRepository", "download error:" + e.localizedMessage)
            Result.Failure(Exception("Network request failed"))
        }
    }

    companion object
}
