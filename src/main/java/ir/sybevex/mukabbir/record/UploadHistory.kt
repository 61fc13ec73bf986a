/*
 * Keeps the upload queue in one text file under the app's files folder, using UploadHistoryCodec
 * for the format.
 */
package ir.sybevex.mukabbir.record

import android.content.Context
import java.io.File

class UploadHistory(context: Context) {
    private val file = File(context.applicationContext.filesDir, FILE_NAME)

    fun load(): List<UploadEntry> = if (file.isFile)
        /**
         * A read or decode failure gives an empty queue instead of throwing.
         */
        runCatching { UploadHistoryCodec.decode(file.readText()) }.getOrDefault(emptyList())
    else emptyList()

    fun save(entries: List<UploadEntry>) {
        // Replaces the whole file each time.
        file.writeText(UploadHistoryCodec.encode(entries))
    }

    companion object { const val FILE_NAME = "upload_history.txt" }
}
