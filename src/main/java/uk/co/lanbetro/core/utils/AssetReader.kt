package uk.co.lanbetro.core.utils

import android.content.Context
import java.io.File
import java.io.IOException
import trikita.log.Log

/**
 * Reads files shipped in the app's assets folder.
 */
object AssetReader {
    private const val TAG = "AssetReader"

    /**
     * Throws IOException when there is no such asset.
     */
    @JvmStatic
    fun readFileAsBytes(context: Context, assetName: String): ByteArray {
        return context.assets.open(assetName).use { it.readBytes() }
    }

    /**
     * The asset as UTF-8 text. Throws IOException when there is no such asset.
     */
    @JvmStatic
    fun readFileAsString(context: Context, assetName: String): String {
        return String(readFileAsBytes(context, assetName), Charsets.UTF_8)
    }

    /**
     * Copies the asset to the file, making its folder if needed; false when there is no context,
     * no such asset or the copy fails.
     */
    @JvmStatic
    fun copyAssetToFile(context: Context?, assetName: String?, file: File): Boolean {
        if (context == null || assetName == null) {
            return false
        }
        return try {
            file.parentFile?.mkdirs()
            context.assets.open(assetName).use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
            true
        } catch (e: IOException) {
            Log.e(TAG, "Could not copy asset $assetName: ${e.message}")
            file.delete()
            false
        }
    }
}
