/*
 * Copies data from a content URI or an HTTP URL into a file in the activity's cache directory,
 * reads a display name for a URI, and plays a predefined vibration. Both copy functions resolve
 * the target through fileInDir, delete any file already there, create an empty one, then stream
 * the source into it in 8 KiB chunks. An exception while streaming prints the stack trace and
 * yields null.
 */
package app.file

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * With no name given, one is built from the MIME type's extension, e.g. image/png gives
 * temp_file.png and a type with no known extension gives temp_file, so later copies of the same
 * type overwrite each other.
 */
fun Activity.copyUriToCache(uri: Uri, fileName: String? = null): File? {
    val fileName = fileName ?: run {
        val mimeType = contentResolver.getType(uri)
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        "temp_file${extension?.let { ".$it" } ?: ""}"
    }
    // A name that escapes the cache directory throws here, whereas downloadFile returns null for
    // the same case.
    val file = fileInDir(cacheDir, fileName)
        ?: throw IOException("File name resolves outside the cache directory: $fileName");
    if (file.exists()) {
        file.delete();
    }
    file.createNewFile();
    try {
        val outputStream = FileOutputStream(file);
        outputStream.use {
            val inputStream = contentResolver.openInputStream(uri)
            // When the provider yields no stream, the file stays empty and is still returned.
            if (inputStream != null) {
                inputStream.use {
                    val buffer = ByteArray(1024 * 8);
                    var len: Int;
                    while (inputStream.read(buffer).also { len = it } > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                }
            }
            outputStream.flush();
        }
    } catch (e: Exception) {
        e.printStackTrace();
        // A copy that could not be opened or failed partway gives null, as a failed download does.
        return null;
    }
    return file;
}

/**
 * Canonical paths resolve .. and symbolic links before the prefix test, e.g. ../x lands outside
 * the cache and gives null while sub/a.txt is accepted; the appended separator keeps a sibling
 * directory such as cache2 from matching.
 */
private fun fileInDir(dir: File, name: String): File? {
    val file = File(dir, name)
    val basePath = dir.canonicalPath
    return if (file.canonicalPath.startsWith(basePath + File.separator)) file else null
}

fun Activity.downloadFile(url: URL, name: String): File? {
    val file = fileInDir(cacheDir, name) ?: return null;
    if (file.exists()) {
        file.delete();
    }
    file.createNewFile();

    try {
        val conn: HttpURLConnection = url.openConnection() as HttpURLConnection;
        try {
            conn.useCaches = false;
            conn.doInput = true;
            conn.requestMethod = "GET";
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");

            // A failed first attempt to read the status is retried once
            val res = try {
                conn.responseCode;
            } catch (e: IOException) {
                conn.responseCode;
            }

            // Only status 200 copies the body; any other code, other 2xx codes included, returns
            // null and leaves the empty file in the cache.
            if (res == HttpURLConnection.HTTP_OK) {
                val input: InputStream = conn.inputStream;
                input.use {
                    val outputStream: OutputStream = FileOutputStream(file);
                    outputStream.use {
                        val buffer = ByteArray(1024 * 8);
                        var len1: Int;

                        while (input.read(buffer).also { len1 = it } > 0) {
                            outputStream.write(buffer, 0, len1);
                        }

                        outputStream.flush();
                    }
                }
            } else {
                return null;
            }
        } finally {
            // This also runs on the early null return, so the connection is released on every path
            // out of the try.
            conn.disconnect();
        }
    } catch (e: Exception) {
        e.printStackTrace();
        return null;
    }

    return file;
}

/**
 * Below API 29 nothing happens; from API 31 the VibratorManager's default vibrator is used,
 * otherwise the Vibrator service.
 */
fun Context.vibrate(effect: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager =
                    getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        vibrator.vibrate(VibrationEffect.createPredefined(effect))
    }
}

/**
 * For content URIs the first row's DISPLAY_NAME is returned, or null if that column is absent; a
 * null cursor, no rows or another scheme falls back to the last path segment, e.g. /docs/a/b.txt
 * gives b.txt.
 */
fun Activity.getFileName(uri: Uri): String? {
    if (uri.scheme == "content") {
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val colIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                return if (colIdx >= 0) {
                    cursor.getString(colIdx)
                } else {
                    null
                }
            }
        }
    }
    return uri.path?.let { path ->
        path.substring(path.lastIndexOf('/') + 1)
    }
}
