package uk.co.lanbetro.core.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Remembers which version of the app the content was last brought up to date with, so content
 * imported by an older version can be told apart.
 */
class AppUpdatedHelper(context: Context) {
    private val context: Context = context.applicationContext

    /**
     * Records the running app's version code as the one the content belongs to.
     */
    fun storeCurrentAppVersion() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(CONTENT_APP_VERSION, currentAppVersion())
            .apply()
    }

    private fun currentAppVersion(): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }

    companion object {
        private const val PREFS = "app_updated"
        private const val CONTENT_APP_VERSION = "content_app_version"
    }
}
