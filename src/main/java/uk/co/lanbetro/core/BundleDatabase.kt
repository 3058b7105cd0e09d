/*
 * Keeps a local SQLite store of content bundles, built on the requery SQLite helper, together with
 * their taxonomy metadata, the image files still to be fetched, categories, user activity such as
 * favourites, and a full-text search index. The add and delete methods write rows, and they wrap
 * writes that touch several tables in transactions. The query methods read rows back through
 * cursors and turn them into the Database* types with the private mappers at the end of the file.
 * Image rows whose downloaded column is still null become DownloadableAsset objects with
 * destination paths worked out from PageBundleWriter and MediaLibrary. One shared instance lives
 * in the companion object, and other code must call setup before getInstance returns anything
 * other than null.
 */
package uk.co.lanbetro.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import io.requery.android.database.sqlite.SQLiteDatabase
import io.requery.android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import trikita.log.Log
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.wordpress.WordPressImage

/**
 * Opens the database file named "bundle" at schema version 1, and onCreate builds every table.
 */
class BundleDatabase(context: Context) : SQLiteOpenHelper(context, "bundle", null, 1) {
    companion object {
        const val IMAGE_TYPE_CATEGORY = "category"
        const val IMAGE_TYPE_BUNDLE = "bundle"

        const val ACTIVITY_TYPE_FAVOURITE = "favourite"
        const val ACTIVITY_TYPE_VIEW = "view"

        const val METADATA_NAME = "name"
        const val METADATA_START = "start"
        const val METADATA_END = "end"
        const val TAXONOMY_DATES = "dates"
        const val TAXONOMY_TAXONOMY = "taxonomy"
        const val TAXONOMY_TAG = "tag"
        const val TAXONOMY_CATEGORY = "category"

        /**
         * Stays null until setup runs; each call to setup replaces it with a new helper built on
         * the application context, so the helper never holds an Activity.
         */
        private var instance: BundleDatabase? = null
        fun getInstance(): BundleDatabase? = instance

        fun setup(context: Context): BundleDatabase {
            instance = BundleDatabase(context.applicationContext)
            return instance!!
        }
    }

    /**
     * Writes the time as text and adds a literal ".000" in place of milliseconds, so 14:03:07.862
     * is stored as 14:03:07.000. imageResultToImage parses the downloaded column back with this
     * same pattern.
     */
    val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.000'", Locale.UK)

    // region Add updates

    fun addBundle(bundleId: String, type: String, name: String, description: String?, content: String?, latitude: Double = 0.0, longitude: Double = 0.0) {
        // Leaves a null description or content as SQL NULL instead of an empty string. latitude
        // and longitude default to 0.0 when the caller gives none.
        val bundleValues = ContentValues().apply {
            put("bundleId", bundleId)
            put("type", type)
            put("name", name)

            if (description != null) {
                put("description", description)
            } else {
                putNull("description")
            }

            if (content != null) {
                put("content", content)
            } else {
                putNull("content")
            }

            put("latitude", latitude)
            put("longitude", longitude)
        }

        // Feeds the full-text index, whose content joins the description and content that are not
        // null with a space. A description of "A" with null content gives "A", and if both are
        // null the content is an empty string.
        val searchValues = ContentValues().apply {
            put("bundleId", bundleId)
            put("title", name)
            put("content", listOfNotNull(description, content).joinToString(" "))
        }

        // Both inserts share one transaction. If an exception is thrown it is not rethrown, so the
        // transaction ends without being marked successful and neither row is kept.
        try {
            writableDatabase.beginTransaction()
            writableDatabase.insert("bundle", null, bundleValues)
            writableDatabase.insert("search", null, searchValues)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Adds one row on every call with no check for duplicates. The key goes into the column key_,
     * and the queries below match on that column.
     */
    fun addBundleMetadata(bundleId: String, taxonomy: String, key: String, value: String) {
        val values = ContentValues().apply {
            put("bundleId", bundleId)
            put("taxonomy", taxonomy)
            put("key_", key)
            put("value", value)
        }

        writableDatabase.insert("metadata", null, values)
    }

    /**
     * Clears the bundle, its metadata, its search entry and its images of type "bundle" all at
     * once. Activity rows such as favourites stay in place, and so do category images.
     */
    fun deleteBundle(bundleId: String) {
        try {
            writableDatabase.beginTransaction()
            writableDatabase.delete("bundle", "bundleId = ?", arrayOf(bundleId))
            writableDatabase.delete("metadata", "bundleId = ?", arrayOf(bundleId))
            writableDatabase.delete("search", "bundleId = ?", arrayOf(bundleId))
            writableDatabase.delete("image", "associatedId = ? AND type = ?", arrayOf(bundleId, IMAGE_TYPE_BUNDLE))
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * A null downloaded value marks the image as not yet fetched. queryImagesToDownload picks up
     * such rows when their size is "thumbnail".
     */
    fun addImage(associatedId: String, type: String, size: String, url: String, relativePath: String, fileSize: Int, downloaded: Date?) {
        val values = ContentValues().apply {
            put("associatedId", associatedId)
            put("type", type)
            put("size", size)
            put("url", url)
            put("relativePath", relativePath)
            put("fileSize", fileSize)
            if (downloaded != null) {
                put("downloaded", dateFormatter.format(downloaded))
            } else {
                putNull("downloaded")
            }
        }

        try {
            writableDatabase.insert("image", null, values)
        } catch (e: Exception) {
            print("Error adding image")
        }
    }

    /**
     * Still creates an image row, because addCategory falls back to default values when the
     * thumbnail is null.
     */
    fun addCategoryNoImage(categoryId: String, parentId: String, name: String) {
        addCategory(categoryId, parentId, name, null)
    }

    /**
     * Works as a replace. It removes any category with the same id and parentId, and every
     * category image with that id whatever its parent, then inserts the new row. The image is
     * added outside the transaction, and only when the transaction did not throw.
     */
    fun addCategory(categoryId: String, parentId: String, name: String, thumbnail: WordPressImage?) {
        var success = true

        try {
            writableDatabase.beginTransaction()
            writableDatabase.delete("category", "id = ? AND parentId = ?", arrayOf(categoryId, parentId))
            writableDatabase.delete("image", "associatedId = ? AND type = ?", arrayOf(categoryId, IMAGE_TYPE_CATEGORY))

            val values = ContentValues().apply {
                put("id", categoryId)
                put("parentId", parentId)
                put("name", name)
            }

            writableDatabase.insert("category", null, values)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            print("Problem!")
            success = false
        } finally {
            writableDatabase.endTransaction()
        }

        if (success) {
            // If the thumbnail is null, the image row gets size "thumbnail", an empty url, a path
            // derived from "", fileSize 0 and a null downloaded date, so queryImagesToDownload
            // will return it.
            addImage(categoryId, IMAGE_TYPE_CATEGORY, thumbnail?.sizeName ?: "thumbnail", thumbnail?.url ?: "",
                BundleBodyItem.filenameFromUrlString(thumbnail?.url ?: ""), thumbnail?.fileSize ?: 0, null)
        }
    }

    /**
     * Appends a row on every call, so three views of one bundle leave three "view" rows, each with
     * the current time.
     */
    fun addActivity(bundleId: String, activityType: String) {
        val values = ContentValues().apply {
            put("bundleId", bundleId)
            put("activityType", activityType)
            put("date", dateFormatter.format(Date()))
        }

        writableDatabase.insert("activity", null, values)
    }

    /**
     * Deletes and then inserts inside one transaction, so this method leaves at most one favourite
     * row per bundle. Calling it again only refreshes the date.
     */
    fun addFavourite(bundleId: String) {
        try {
            writableDatabase.beginTransaction()
            writableDatabase.delete("activity", "bundleId = ? AND activityType = ?", arrayOf(bundleId, ACTIVITY_TYPE_FAVOURITE))

            val values = ContentValues().apply {
                put("bundleId", bundleId)
                put("activityType", ACTIVITY_TYPE_FAVOURITE)
                put("date", dateFormatter.format(Date()))
            }

            writableDatabase.insert("activity", null, values)
            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {

        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun removeFavourite(bundleId: String) {
        writableDatabase.delete("activity", "bundleId = ? AND activityType = ?", arrayOf(bundleId, ACTIVITY_TYPE_FAVOURITE))
    }

    // endregion
    // region Queries

    fun queryAllFavourites(): List<DatabaseBundle> {
        // Returns one result per matching activity row. The inner join drops favourites whose
        // bundle row no longer exists.
        val result: MutableList<DatabaseBundle> = mutableListOf()
        val cursor: Cursor = readableDatabase.rawQuery("""
SELECT bundle.bundleId, bundle.type, bundle.name, bundle.description, bundle.content, bundle.latitude, bundle.longitude
FROM bundle INNER JOIN activity ON bundle.bundleId = activity.bundleId WHERE
activity.activityType = '$ACTIVITY_TYPE_FAVOURITE'
        """, arrayOf())
        // Every query loop here follows this pattern. An exception stops reading and the rows
        // gathered so far are returned, and the cursor is closed either way.
        try {
            if (cursor.moveToFirst()) {
                do {
                    resultToBundle(cursor)?.let { result.add(it) }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Log.e("BundleDatabase failed to get favourites")
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return result
    }

    fun queryAllBundleIds(): List<String> {
        val result: MutableList<String> = mutableListOf()
        // Holds every bundleId in the bundle table, with no filter applied.
        val cursor = readableDatabase.rawQuery("SELECT bundleId FROM bundle", arrayOf())
        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return result
    }

    /**
     * Matches bundleId against prefix plus "%", so an empty prefix matches every bundle, and a "%"
     * or "_" inside the prefix works as a wildcard. The inner join with metadata drops bundles
     * that have no metadata and returns a bundle once for each metadata row that passes the
     * filter.
     */
    fun queryAllBundles(prefix: String, tags: List<String> = listOf()): List<DatabaseBundle> {
        val result: MutableList<DatabaseBundle> = mutableListOf()
        val query: MutableList<String> = mutableListOf("""
            SELECT bundle.bundleId, bundle.type, bundle.name, bundle.description, bundle.latitude, bundle.longitude
            FROM bundle INNER JOIN metadata ON bundle.bundleId = metadata.bundleId WHERE
            bundle.bundleId LIKE ?
            """)
        val args: MutableList<String> = mutableListOf("$prefix%")

        // Adds one placeholder per tag. Tags ["a","b"] add "... AND ( metadata.value = ? OR
        // metadata.value = ? )" after the taxonomy test, and the arguments become [prefix%, "a",
        // "b"].
        if (tags.isNotEmpty()) {
            query.add("AND (metadata.taxonomy = '$TAXONOMY_TAG' OR metadata.taxonomy = '$TAXONOMY_TAXONOMY') AND (")
            query.add(tags.joinToString(separator = " OR ", transform = { "metadata.value = ?"}))
            query.add(")")

            args.addAll(tags)
        }

        // This SELECT has no content column, so resultToBundle fills content with "".
        val cursor = readableDatabase.rawQuery(query.joinToString(" "), args.toTypedArray())
        try {
            if (cursor.moveToFirst()) {
                do {
                    resultToBundle(cursor)?.let { result.add(it) }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Log.e("Error running BundleDatabase query: $e")
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }

        return result
    }

    /**
     * Counts, for each category, the metadata rows of taxonomy "category" and key "name" whose
     * value is that category's id. The inner join leaves out categories with no bundles. Grouping
     * is by name, so categories that share a name merge into one result, and their id and parentId
     * come from one of the merged rows.
     */
    fun queryAllCategories(): List<DatabaseCategory> {
        val result: MutableList<DatabaseCategory> = mutableListOf()
        val cursor: Cursor = readableDatabase.rawQuery("""
           SELECT category.id, category.parentId, category.name, COUNT(metadata.bundleId)
           FROM category
           INNER JOIN metadata ON category.id = metadata.value
           WHERE metadata.taxonomy = '$TAXONOMY_CATEGORY' AND metadata.key_ = '$METADATA_NAME' GROUP BY category.name;
        """, arrayOf())
        try {
            if (cursor.moveToFirst()) {
                do {
                        result += DatabaseCategory(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return result
    }

    /**
     * Finds bundles through the same category metadata rows that queryAllCategories counts. A
     * bundle appears once for each matching metadata row.
     */
    fun queryInCategory(categoryId: String): List<DatabaseBundle> {
        val result: MutableList<DatabaseBundle> = mutableListOf()
        val cursor: Cursor = readableDatabase.rawQuery("""
           SELECT bundle.bundleId, bundle.type, bundle.name, bundle.description, bundle.content, bundle.latitude, bundle.longitude
           FROM bundle
           INNER JOIN metadata ON bundle.bundleId = metadata.bundleId
           WHERE metadata.taxonomy = '$TAXONOMY_CATEGORY' AND key_ = '$METADATA_NAME' AND value = ?
        """, arrayOf(categoryId))
        try {
            if (cursor.moveToFirst()) {
                do {
                    resultToBundle(cursor)?.let { result.add(it) }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return result
    }

    fun queryMetadata(bundleId: String): List<DatabaseBundleData> {
        val result: MutableList<DatabaseBundleData> = mutableListOf()
        // SELECT * returns the columns in table order, id, bundleId, taxonomy, key_, value, and
        // resultToBundleData reads them by index.
        val cursor: Cursor = readableDatabase.rawQuery("SELECT * FROM metadata WHERE bundleId = ?", arrayOf(bundleId))
        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(resultToBundleData(cursor))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return result
    }

    /**
     * A null value leaves out the value test, which returns every row for that taxonomy and key.
     */
    fun queryMetadata(taxonomy: String, key: String, value: String?): List<DatabaseBundleData> {
        val result: MutableList<DatabaseBundleData> = mutableListOf()

        var args: Array<String> = arrayOf(taxonomy, key)
        var query: String = "SELECT * FROM metadata WHERE taxonomy = ? AND key_ = ?"
        if (value != null) {
            query += " AND value = ?"
            args += value
        }

        val cursor: Cursor = readableDatabase.rawQuery(query, args)
        try {
            if (cursor.moveToFirst()) {
                do {
                    result.add(resultToBundleData(cursor))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {

        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return result
    }

    /**
     * Returns only image rows of size "thumbnail" with no downloaded date.
     */
    fun queryImagesToDownload(pageBundleWriter: PageBundleWriter): List<DownloadableAsset> {
        val result = mutableListOf<DownloadableAsset>()
        val cursor: Cursor = readableDatabase.rawQuery("SELECT * FROM image WHERE size = 'thumbnail' AND downloaded IS NULL", arrayOf())
        try {
            if (cursor.moveToFirst()) {
                do {
                    imageResultToDownloadableAsset(cursor, pageBundleWriter)?.let { result.add(it) }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }

        return result
    }

    /**
     * The type must be IMAGE_TYPE_BUNDLE or IMAGE_TYPE_CATEGORY to match rows written by the add
     * methods here.
     */
    fun queryImagesFor(associatedId: String, type: String): List<DatabaseBundleImage> {
        val result = mutableListOf<DatabaseBundleImage>()
        val cursor: Cursor = readableDatabase.rawQuery("SELECT * FROM image WHERE associatedId = ? AND type = ?", arrayOf(associatedId, type))
        try {
            if (cursor.moveToFirst()) {
                do {
                    imageResultToImage(cursor)?.let { result.add(it) }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }

        return result
    }

    /**
     * If several image rows share the relative path, the url of the first row returned is used.
     */
    fun queryImageUrlForRelativePath(relativePath: String): String? {
        val cursor: Cursor = readableDatabase.rawQuery("SELECT url FROM image WHERE relativePath = ?", arrayOf(relativePath))
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0)
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return null
    }

    /**
     * Trimming comes first, and blank text returns an empty list without running a query.
     */
    fun querySearch(text: String): List<DatabaseSearchResult> {
        val result = mutableListOf<DatabaseSearchResult>()

        val query = text.trim()
        if (query.isEmpty()) {
            return listOf()
        }

        // The text goes to FTS5 MATCH, so FTS5 query syntax applies to it. A syntax error is
        // caught below and gives an empty list. Grouping keeps one row per bundleId, and rank
        // orders the rows by FTS5 relevance.
        val cursor = readableDatabase.rawQuery("SELECT * FROM search WHERE search MATCH ? GROUP by bundleId ORDER BY rank", arrayOf(query))
        try {
            if (cursor.moveToFirst()) {
                do {
                    // Indexes 0 to 2 follow the column order of the virtual table, bundleId,
                    // title, content. Rows with any null value are skipped.
                    val bundleId = cursor.getString(0)
                    val title = cursor.getString(1)
                    val content = cursor.getString(2)

                    if (bundleId != null && title != null && content != null) {
                        result.add(DatabaseSearchResult(bundleId, title, content))
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }

        return result
    }

    fun queryTags(): List<String> {
        val result: MutableList<String> = mutableListOf()
        // Lists each distinct value from the same two taxonomies that queryAllBundles filters tags
        // on.
        val cursor: Cursor = readableDatabase.rawQuery("SELECT value FROM metadata WHERE taxonomy = 'tag' OR taxonomy = 'taxonomy' GROUP BY value", arrayOf())
        try {
            if (cursor.moveToFirst()) {
                do {
                    cursor.getString(0)?.let { result.add(it) }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return result
    }

    /**
     * Returns null, which skips the row, if any required text column is null. A downloaded value
     * that does not fit dateFormatter throws, and that ends the caller's loop.
     */
    private fun imageResultToImage(cursor: Cursor): DatabaseBundleImage? {
        val associatedId = cursor.getString(cursor.getColumnIndex("associatedId")) ?: return null
        val type = cursor.getString(cursor.getColumnIndex("type")) ?: return null
        val size = cursor.getString(cursor.getColumnIndex("size")) ?: return null
        val url = cursor.getString(cursor.getColumnIndex("url")) ?: return null
        val relativePath = cursor.getString(cursor.getColumnIndex("relativePath")) ?: return null

        val date = cursor.getString(cursor.getColumnIndex("downloaded"))?.let { dateFormatter.parse(it) }

        return DatabaseBundleImage(associatedId, type, url, size, relativePath, cursor.getInt(cursor.getColumnIndex("fileSize")), date)
    }

    /**
     * Picks the content type and destination path by image type. A bundle thumbnail with
     * bundlesRootPath "/root", id "b1" and path "t.jpg" goes to "/root/b1/t.jpg". A category image
     * goes under the media bundle's content path in "images". Any other image is a TopGalleryImage
     * under the bundle folder.
     */
    private fun imageResultToDownloadableAsset(cursor: Cursor, pageBundleWriter: PageBundleWriter): DownloadableAsset? {
        val associatedId = cursor.getString(cursor.getColumnIndex("associatedId")) ?: return null
        val type = cursor.getString(cursor.getColumnIndex("type")) ?: return null
        val size = cursor.getString(cursor.getColumnIndex("size")) ?: return null
        val url = cursor.getString(cursor.getColumnIndex("url")) ?: return null
        val relativePath = cursor.getString(cursor.getColumnIndex("relativePath")) ?: return null

        val contentType: DownloadableAsset.ContentType
        val destination: String
        if (type == IMAGE_TYPE_BUNDLE && size == "thumbnail") {
            contentType = DownloadableAsset.ContentType.Icon
            destination = listOf(pageBundleWriter.bundlesRootPath, associatedId, relativePath).joinToString(File.separator)
        } else if (type == IMAGE_TYPE_CATEGORY) {
            contentType = DownloadableAsset.ContentType.Icon
            // Throws if MediaLibrary.mediaBundle or its content path is null. The catch in
            // queryImagesToDownload then ends the scan, and only the assets built so far are kept.
            destination = listOf(MediaLibrary.mediaBundle!!.pathToBundleContent!!, "images", relativePath).joinToString(File.separator)
        } else {
            contentType = DownloadableAsset.ContentType.TopGalleryImage
            destination = listOf(pageBundleWriter.bundlesRootPath, associatedId, relativePath).joinToString(File.separator)
        }

        val asset = DownloadableAsset(relativePath, url, contentType)
        asset.path = destination
        return asset
    }

    /**
     * Null taxonomy, key or bundleId becomes "", while value may stay null. This relies on the
     * metadata column order from onCreate.
     */
    private fun resultToBundleData(cursor: Cursor): DatabaseBundleData {
        return DatabaseBundleData(
            cursor.getString(1) ?: "", cursor.getString(2) ?: "",
            cursor.getString(3) ?: "", cursor.getString(4)
        )
    }

    /**
     * Reads columns by name, so it handles both the query that includes content and the one that
     * leaves it out. When there is no content column, content is "" and not null. A null bundleId,
     * type or name skips the row.
     */
    private fun resultToBundle(cursor: Cursor): DatabaseBundle? {
        val bundleId = cursor.getString(cursor.getColumnIndex("bundleId")) ?: return null
        val type = cursor.getString(cursor.getColumnIndex("type")) ?: return null
        val name = cursor.getString(cursor.getColumnIndex("name")) ?: return null
        val contentColumn = cursor.getColumnIndex("content")
        val content = if (contentColumn != -1) cursor.getString(contentColumn) else ""
        return DatabaseBundle(bundleId, type, name, cursor.getString(cursor.getColumnIndex("description")),
            content,
            cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")))
    }

    /**
     * Each statement uses IF NOT EXISTS. The search table is an FTS5 virtual table whose porter
     * tokenizer wraps ascii, so stemming lets "running" match "run". The FTS5 module must be
     * present in the SQLite library in use.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        listOf(
            "CREATE TABLE IF NOT EXISTS bundle (bundleId TEXT PRIMARY KEY NOT NULL, type TEXT NOT NULL, name TEXT NOT NULL, description TEXT, content TEXT, latitude REAL, longitude REAL);",
            "CREATE TABLE IF NOT EXISTS metadata (id INTEGER PRIMARY KEY NOT NULL, bundleId TEXT NOT NULL, taxonomy TEXT NOT NULL, key_ TEXT NOT NULL, value TEXT);",
            "CREATE TABLE IF NOT EXISTS image (id INTEGER PRIMARY KEY NOT NULL, associatedId TEXT NOT NULL, type TEXT NOT NULL, size TEXT NOT NULL, url TEXT NOT NULL, relativePath TEXT NOT NULL, fileSize INT, downloaded TEXT);",
            "CREATE TABLE IF NOT EXISTS category (id TEXT NOT NULL, parentId TEXT NOT NULL, name TEXT NOT NULL);",
            "CREATE TABLE IF NOT EXISTS activity (id INTEGER PRIMARY KEY NOT NULL, bundleId TEXT NOT NULL, activityType TEXT NOT NULL, date TEXT)",
            "CREATE VIRTUAL TABLE IF NOT EXISTS search USING FTS5(bundleId, title, content, tokenize = 'porter ascii')"
        ).forEach { query -> db?.execSQL(query) }
    }

    /**
     * Has an empty body. SQLiteOpenHelper calls this only when the version given to the
     * constructor is higher than the stored one, and that version is fixed at 1.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    // endregion
}
