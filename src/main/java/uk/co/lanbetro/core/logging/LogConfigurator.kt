package uk.co.lanbetro.core.logging

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import trikita.log.Log

/**
 * Switches the copy of the app's log into a file on and off (for support); the file is
 * "app.log" in the app's files folder.
 */
object LogConfigurator {
    private const val LOG_FILE = "app.log"
    private var filePrinter: FilePrinter? = null

    fun setFileEnabled(context: Context, enabled: Boolean) {
        filePrinter?.let { Log.usePrinter(it, false) }
        filePrinter = null
        if (enabled) {
            val printer = FilePrinter(logFile(context))
            Log.usePrinter(printer, true)
            filePrinter = printer
        }
    }

    fun logFile(context: Context): File = File(context.filesDir, LOG_FILE)

    private class FilePrinter(private val file: File) : Log.Printer {
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)

        override fun print(level: Int, tag: String, msg: String) {
            try {
                file.appendText("${dateFormat.format(Date())} $tag: $msg\n")
            } catch (e: Exception) {
                // A log line that can't be written is dropped.
            }
        }
    }
}
