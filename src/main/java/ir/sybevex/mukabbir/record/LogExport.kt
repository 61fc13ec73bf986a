/*
 * Publishes a zip file into the public Downloads/Mukabbir folder and removes published copies
 * again. On Android Q and later it uses the MediaStore Downloads collection: it inserts a pending
 * row, streams the bytes into it, then clears the pending flag. On older versions it copies the
 * file into the public directory and asks the media scanner to index it. Every delete helper tries
 * both routes and swallows failures, so callers never get an error signal.
 */
package ir.sybevex.mukabbir.record

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.io.File

object LogExport {
  private const val MIME_ZIP = "application/zip"
  const val FOLDER = "Mukabbir"

  /**
   * True only below Q without the grant, because only the legacy route writes straight to shared
   * storage.
   */
  fun needsPermission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
    ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) !=
    PackageManager.PERMISSION_GRANTED

  /** @return public Downloads URI visible in file explorers, or null if publish failed. */
  fun toDownloads(context: Context, zip: File): Uri? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      mediaStore(context, zip)
    } else {
      legacy(context, zip)
    }
  }.getOrNull()

  /** Removes a previously published log. No-op if [published] is unparseable or already gone. */
  fun delete(context: Context, published: String) {
    val uri = runCatching { published.toUri() }.getOrNull() ?: return
    // A file URI means the legacy route produced it, so the file is removed directly; anything
    // else goes to the content resolver.
    if (uri.scheme == ContentResolver.SCHEME_FILE) {
      runCatching { uri.path?.let(::File)?.delete() }
      return
    }
    runCatching { context.contentResolver.delete(uri, null, null) }
  }

  /**
   * Deletes any Mukabbir log in Downloads/[FOLDER] matching [zipName] (MediaStore + legacy).
   */
  fun deleteByName(context: Context, zipName: String) {
    runCatching {
      val resolver = context.contentResolver
      val collection = collection()
      val relativePath = relativePath()
      // MediaStore stores RELATIVE_PATH with a trailing slash, so the argument is, for example,
      // "Download/Mukabbir/" and not "Download/Mukabbir".
      resolver.delete(
        collection,
        "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
        arrayOf("$relativePath/", zipName)
      )
    }
    // Runs even if the MediaStore pass failed, so copies from either route are matched by name.
    runCatching {
      val dir = legacyDir()
      dir.listFiles { file -> file.name == zipName }?.forEach {
        runCatching { it.delete() }
      }
    }
  }

  /** Removes every Mukabbir zip from Downloads/[FOLDER] (MediaStore + legacy). */
  fun deleteAllPublished(context: Context) {
    runCatching {
      val resolver = context.contentResolver
      val collection = collection()
      val relativePath = relativePath()
      resolver.query(
        collection,
        arrayOf(MediaStore.Downloads._ID),
        "${MediaStore.MediaColumns.RELATIVE_PATH}=?",
        arrayOf("$relativePath/"),
        null
      )?.use { cursor ->
        while (cursor.moveToNext()) {
          // Each row is deleted through its own id URI, so one failed delete does not stop the
          // rest.
          val item = ContentUris.withAppendedId(collection, cursor.getLong(0))
          runCatching { resolver.delete(item, null, null) }
        }
      }
    }
    runCatching {
      legacyDir().listFiles()?.forEach { runCatching { it.delete() } }
    }
  }

  private fun collection(): Uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

  private fun relativePath(): String = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER"

  private fun mediaStore(context: Context, zip: File): Uri {
    val resolver = context.contentResolver
    val collection = collection()
    val relativePath = relativePath()

    // Clears an earlier entry with the same name first, so the new insert does not sit beside an
    // older copy.
    runCatching {
      resolver.delete(
        collection,
        "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
        arrayOf("$relativePath/", zip.name)
      )
    }

    val pending = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, zip.name)
      put(MediaStore.MediaColumns.MIME_TYPE, MIME_ZIP)
      put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
      // The pending flag keeps the entry hidden from other apps until the copy finishes.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(collection, pending)
      ?: error("MediaStore insert failed")

    try {
      resolver.openOutputStream(uri)?.use { output ->
        zip.inputStream().use { input -> input.copyTo(output, 65536) }
      } ?: error("MediaStore output stream failed")

      val published = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
      resolver.update(uri, published, null, null)
    } catch (failure: Throwable) {
      runCatching { resolver.delete(uri, null, null) }
      throw failure
    }
    return uri
  }

  private fun legacyDir(): File = File(
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
    FOLDER
  )

  private fun legacy(context: Context, zip: File): Uri? {
    val dir = legacyDir()
    // Returns null only when the folder is missing and cannot be created.
    if (!dir.isDirectory && !dir.mkdirs()) return null

    val destination = File(dir, zip.name)
    zip.inputStream().use { input ->
      destination.outputStream().use { output -> input.copyTo(output, 65536) }
    }

    // Indexing is best effort; the returned file URI is still valid for delete's file branch.
    runCatching {
      MediaScannerConnection.scanFile(
        context,
        arrayOf(destination.path),
        arrayOf(MIME_ZIP),
        null
      )
    }

    return destination.toUri()
  }
}
