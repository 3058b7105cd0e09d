package uk.co.lanbetro.core.storage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import trikita.log.Log
import uk.co.lanbetro.core.model.LanbeTroBundleManager

/**
 * Where the downloaded content lives: the folder "content" in the app's own files area of the
 * on-device storage or, once the user has moved it there, of the removable storage (SD card).
 */
object StorageManager {
    private const val TAG = "StorageManager"
    private const val CONTENT_FOLDER = "content"
    private const val PREFS = "storage"
    private const val USE_REMOVABLE_PREF = "use_removable_storage"
    private const val PERMISSION_REQUEST_CODE = 4201

    /**
     * One storage volume: the app's files folder on it.
     */
    class Storage(val root: File, val isRemovable: Boolean) {
        val freeSpace: Long
            get() = root.usableSpace
    }

    /**
     * The content root, made when missing; null without a context.
     */
    fun getDir(context: Context?): File? {
        if (context == null) {
            return null
        }
        val root = getCurrentStorage(context)?.root ?: context.filesDir
        val dir = File(root, CONTENT_FOLDER)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * The app's own folders on shared storage need no permission from Android 4.4 on.
     */
    fun hasPermission(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for the storage permission when it is missing; true when the request dialog was shown.
     */
    fun requestPermissionIfNeeded(activity: Activity): Boolean {
        if (hasPermission(activity)) {
            return false
        }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
        return true
    }

    /**
     * The app's files folder on each mounted storage, the on-device one first.
     */
    fun getAvailableStorage(context: Context): List<Storage> {
        return ContextCompat.getExternalFilesDirs(context, null)
            .filterNotNull()
            .filter { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }
            .map { Storage(it, Environment.isExternalStorageRemovable(it)) }
    }

    /**
     * The storage the content is on: the removable one when the user chose it and it is present,
     * otherwise the on-device one.
     */
    fun getCurrentStorage(context: Context): Storage? {
        val storages = getAvailableStorage(context)
        if (prefs(context).getBoolean(USE_REMOVABLE_PREF, false)) {
            storages.firstOrNull { it.isRemovable }?.let { return it }
        }
        return storages.firstOrNull { !it.isRemovable }
    }

    fun moveFilesToRemovableStorage(context: Context, onDone: () -> Unit) {
        moveFiles(context, true, onDone)
    }

    fun moveFilesFromRemovableStorage(context: Context, onDone: () -> Unit) {
        moveFiles(context, false, onDone)
    }

    /**
     * Moves the content folder between the storages off the main thread, records the choice and
     * calls back on the main thread.
     */
    private fun moveFiles(context: Context, toRemovable: Boolean, onDone: () -> Unit) {
        val appContext = context.applicationContext
        val storages = getAvailableStorage(appContext)
        val removable = storages.firstOrNull { it.isRemovable }
        val onDevice = storages.firstOrNull { !it.isRemovable }
        val from = if (toRemovable) onDevice else removable
        val to = if (toRemovable) removable else onDevice

        Thread {
            if (from != null && to != null) {
                val source = File(from.root, CONTENT_FOLDER)
                val target = File(to.root, CONTENT_FOLDER)
                try {
                    if (source.exists()) {
                        source.copyRecursively(target, overwrite = true)
                        source.deleteRecursively()
                    }
                    prefs(appContext).edit().putBoolean(USE_REMOVABLE_PREF, toRemovable).apply()
                } catch (e: Exception) {
                    Log.e(TAG, "Moving content failed: ${e.message}")
                }
                // Bundles hold the paths of the old place.
                LanbeTroBundleManager.clearCache()
            }
            Handler(Looper.getMainLooper()).post { onDone() }
        }.start()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
