/*
 * Holds one shared media page bundle and loads its images for maps and views. setup must run
 * first: it picks the stored media bundle or writes a new empty one, and fixes whether names are
 * lower-cased. Names taken from URLs become file names, which are resolved to files in the bundle.
 * Those files are decoded, scaled by the density that cachedScaledDensity reads, and kept in two
 * in-memory caches keyed by name.
 */
package uk.co.lanbetro.core.modules.updater

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.DisplayMetrics

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import java.io.File
import java.util.LinkedHashMap
import java.util.Locale

import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.storage.StorageManager

object MediaLibrary {

    var mediaBundle: PageBundle? = null
    private val bundleId = "pagemedia__"
    /**
     * Entries stay until clearCache, which leaves bitmapCache untouched.
     */
    private val cache = LinkedHashMap<String, BitmapDescriptor>()
    private val bitmapCache = LinkedHashMap<String, Bitmap>()
    private var lowerCaseImageName: Boolean = false
    /**
     * This is 1 until cachedScaledDensity runs, so images read before then are not density-scaled.
     */
    private var scaledDensity: Float = 1f

    fun clearCache(){
        cache.clear()
    }

    fun setup(context: Context, dummyOnly: Boolean, lowerCaseImageName: Boolean) {
        this.lowerCaseImageName = lowerCaseImageName
        // With dummyOnly true the stored bundle is never looked up, and a new empty bundle is
        // always written.
        val bundle = if (!dummyOnly)
            LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", "page", PageBundle::class.java)
        else null
        if (bundle == null) {
            val fileManager: FileManager = BundleFileManager(context, StorageManager.getDir(context)!!.absolutePath)
            val writer = PageBundleWriter(fileManager)
            val mediaBundle = PageBundle(context, bundleId, 0, 0L, false)
            mediaBundle.type = PageBundle.PAGE_TYPE_PAGE
            mediaBundle.title = "Media Library"
            writer.writeBundle(mediaBundle, emptyList(), emptyList())
            this.mediaBundle = mediaBundle
        } else {
            this.mediaBundle = bundle
        }
    }

    fun urlStringToName(urlString: String?): String? {
        if (urlString == null) return null
        val namedPart = urlString.substring(urlString.lastIndexOf("/") + 1)
        val cleaned = namedPart.replace("/", "_")
                .replace(":", "_")
                .replace(" ", "_")
        return if (lowerCaseImageName) cleaned.lowercase(Locale.US) else cleaned
    }

    fun pathForImageNamed(name: String): File? {
        val bundle = mediaBundle ?: return null
        val imageName = if (lowerCaseImageName) name.lowercase(Locale.US) else name
        val path = bundle.getImagePath(imageName).absolutePath
        val extensions = listOf("png", "jpg", "jpeg", "gif")
        // A path that already ends in a known extension is returned without checking that the file
        // exists.
        if (extensions.any { path.endsWith(".$it") }) {
            return File(path)
        }
        // extension not provided.  look for file that exists
        return extensions.map { File("$path.$it") }.find { it.exists() }
    }

    fun cachedScaledDensity(activity: Activity) {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        scaledDensity = metrics.scaledDensity
    }

    private fun readBitmap(name: String, bakedScale: Int? = null): Bitmap? {
        val file = pathForImageNamed(name)
        if (file == null) return null
        try {
            var bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    ?: BitmapFactory.decodeFile(file.absolutePath.replace("%20", " "))
            if (bitmap == null) {
                return null
            }
            val width = bitmap.width
            val height = bitmap.height
            // With scaledDensity 3.0 and bakedScale 2, the scale is 1.5, so a 100x40 image becomes
            // 150x60.
            val scale = scaledDensity / (bakedScale ?: 1)
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
            return bitmap
        } catch (ex: Exception) {
            return null
        }
    }

    fun bitmapDescriptorWithName(name: String?, allowCache: Boolean, scale: Int? = null): BitmapDescriptor? {
        if (name == null) return null
        // allowCache only controls reading. The key is the name alone, so a cached entry is
        // returned for any scale, and a fresh read always overwrites the entry.
        if (allowCache) {
            val d = cache[name]
            if (d != null) {
                return d
            }
        }
        val bitmap = readBitmap(name, scale) ?: return null
        val d = BitmapDescriptorFactory.fromBitmap(bitmap)
        cache.put(name, d)
        return d
    }

    fun bitmapWithName(name: String?, allowCache: Boolean, scale: Int? = null): Bitmap? {
        if (name == null) return null
        if (allowCache) {
            val d = bitmapCache[name]
            if (d != null) {
                return d
            }
        }
        // Same rules as bitmapDescriptorWithName, with its own cache.
        val bitmap = readBitmap(name, scale) ?: return null
        bitmapCache.put(name, bitmap)
        return bitmap
    }

}
