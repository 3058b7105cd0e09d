/*
 * Keeps locally built content bundles in step with the JSON lists behind the URLs configured in
 * the theme. downloadUpdates queues one download per URL, and the Downloader calls back
 * onDownloadsCompleted when it is done. In head-only mode that callback only reports whether
 * anything changed. Otherwise, once every download succeeded, it reads the cached taxonomy files,
 * rebuilds bundles for each taxonomy, removes stale ones and saves per-URL update times in shared
 * preferences. The taxonomy names and the URLs are paired by list position, so the theme must give
 * them in the same order.
 */
package uk.co.lanbetro.core.wordpress

import android.content.Context
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import java.io.File
import java.util.Date
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme

class WordPressUpdater(context: Context, val listener: OnWordPressUpdateCompletedListener,
                       private val headOnly: Boolean)
  : OnDownloadsCompleteListener {

  private val cacheDir: File = context.getDir("wp", Context.MODE_PRIVATE)
  private val downloader : Downloader = Downloader(context, this, headOnly)
  private val bundleDatabase = BundleDatabase.getInstance()
  private val prefs = context.getSharedPreferences("WordPressUpdater", Context.MODE_PRIVATE)
  val gson = Gson()

  /**
   * Both lists stay empty when there is no storage directory or the theme lacks the taxonomies
   * key, so downloadUpdates then queues nothing.
   */
  private var taxonomyNames: List<String>
  private var urls: List<String>
  private lateinit var bundleCreator: WordPressBundleCreator

  init {
    val path = StorageManager.getDir(context)?.absolutePath
    if (path != null) {
      val theme = Theme.getInstance()
      if (theme.has("modules.wordpress.taxonomies")) {
        taxonomyNames = theme.getList("modules.wordpress.taxonomies", String::class.java)
        urls = theme.getList("modules.wordpress.urls", String::class.java)
      } else {
        taxonomyNames = emptyList()
        urls = emptyList()
      }
      bundleCreator = WordPressBundleCreator(context, path)
    } else {
      taxonomyNames = emptyList()
      urls = emptyList()
      // The empty root still assigns the lateinit creator, so later reads of it do not throw.
      bundleCreator = WordPressBundleCreator(context, "")
    }
  }

  fun downloadUpdates() {
    for (url in urls) {
      // The last path segment names the cache file, so a URL ending in "/news" downloads to
      // cacheDir/news.
      val taxonomyName = url.substringAfterLast("/")
      val downloadPath = File(cacheDir, taxonomyName)
      // Passes the stored date, or null if none was saved, plus whether such a date exists.
      val download = Download(url, downloadPath, lastUpdated(url), lastUpdated(url) != null)
      downloader.addDownload(download)
    }
    downloader.startDownloads()
  }

  private fun readAllTaxonomies(): Map<String, WordPressTaxonomy> {
    val taxonomies = mutableMapOf<String, WordPressTaxonomy>()
    for (taxonomyName in taxonomyNames) {
      val taxonomy = readTaxonomyNamed(taxonomyName)
      if (taxonomy != null) {
        taxonomies[taxonomyName] = taxonomy
      }
    }
    return taxonomies
  }

  private fun readTaxonomyNamed(taxonomyName: String): WordPressTaxonomy? {
    val file = File(cacheDir, "$taxonomyName.json")
    return readTaxonomyFromFile(file)
  }

  /**
   * A missing file or a parse failure gives null, so that taxonomy is left out and
   * updateAllBundles returns false.
   */
  private fun readTaxonomyFromFile(file: File): WordPressTaxonomy? {
    return try {
      val json = file.readText()
      gson.fromJson(json)
    } catch (e: Exception) {
      null
    }
  }

  private fun updateAllBundles(): Boolean {
    // bundles of every taxonomy are created against the entries of all taxonomies
    val taxonomies = readAllTaxonomies()
    val prioritisedPages = mutableListOf<WordPressEntry>()
    for ((_, taxonomy) in taxonomies) {
      prioritisedPages.addAll(taxonomy.entries)
    }

    for (taxonomyName in taxonomies.keys) {
      val taxonomy = taxonomies[taxonomyName]!!
      val createdBundleIds = bundleCreator.createBundles(taxonomy, taxonomyName, prioritisedPages)
      cleanUpOldBundles(createdBundleIds, taxonomyName)
    }

    // False when a taxonomy could not be read, so its bundles were not built.
    return taxonomies.size == taxonomyNames.size
  }

  /**
   * Deletes every bundle tagged with this taxonomy name that this run did not create, both its
   * database record and its folder under bundlesRootPath; with no database, nothing is removed.
   */
  private fun cleanUpOldBundles(createdBundleIds: List<String>, taxonomyName: String) {
    val idsToRemove = bundleDatabase?.queryMetadata("taxonomy", "name", taxonomyName)?.filter {
      !createdBundleIds.contains(it.bundleId)
    }?.map { it.bundleId }

    idsToRemove?.forEach {
      bundleDatabase?.deleteBundle(it)
      bundleCreator.pageBundleWriter.fileManager.fileFromRelativePath("${bundleCreator.pageBundleWriter.bundlesRootPath}/$it").deleteRecursively()
    }
  }

  private fun lastUpdated(url: String): Date? {
    // Zero is the getLong default, so it means no date was ever saved for this URL.
    val millis = prefs.getLong(lastUpdatedKey(url), 0)
    return if (millis == 0L) {
      null
    } else {
      Date(millis)
    }
  }

  private fun lastUpdatedKey(url: String): String {
    return "wordpress.lastUpdated_$url"
  }

  private fun storeLastUpdated(url: String, date: Date) {
    prefs.edit().putLong(lastUpdatedKey(url), date.time).apply()
  }

  override fun onDownloadsCompleted(downloads: List<Download>) {
    if (headOnly) {
      listener.onWordPressUpdateCompleted(downloads.any { it.updated })
    } else {
      // The size check keeps downloads[i] in range for every index of taxonomyNames used below.
      if (downloads.all { it.success } && downloads.size == taxonomyNames.size) {
        // Bundles are rebuilt before any timestamp is stored, so if this throws or a taxonomy
        // could not be read, the dates stay old and the next run downloads again.
        val allRead = updateAllBundles()

        var changed = false

        for (i in 0 until taxonomyNames.size) {
          // Downloads are taken to be in queue order, so downloads[i] belongs to urls[i].
          val download = downloads[i]
          if (download.updated) {
            changed = true
            // A date is saved only for updated downloads that report one, and only when every
            // taxonomy was read.
            download.lastUpdated?.takeIf { allRead }?.let { storeLastUpdated(urls[i], it) }
          }
        }
        listener.onWordPressUpdateCompleted(changed)
      } else {
        // A failed download or a count mismatch reports no change and leaves every saved date as
        // it was.
        listener.onWordPressUpdateCompleted(false)
      }
    }
  }
}
