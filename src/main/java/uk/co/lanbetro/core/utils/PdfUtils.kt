package uk.co.lanbetro.core.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens PDF documents in the device's PDF viewer.
 */
object PdfUtils {
    /**
     * The file is handed over through the app's FileProvider (authority
     * "<package>.provider"), which shares the content folders.
     */
    fun viewPdf(context: Context?, file: File) {
        if (context == null || !file.exists()) {
            return
        }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app to show PDF documents", Toast.LENGTH_LONG).show()
        }
    }
}
