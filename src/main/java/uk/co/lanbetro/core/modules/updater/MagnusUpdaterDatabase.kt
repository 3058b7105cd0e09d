/*
 * Keeps one row per asset in the SQLite table resource, tagged with the bundle id in parent and a
 * section name. update swaps a bundle's rows in one transaction, and the two delete methods drop
 * rows by bundle or by section. The two query methods read every row in id order and check each
 * against its file under StorageManager.getDir, so every call reflects what is on disk at that
 * moment.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Date
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.storage.StorageManager

/**
 * Records every asset the feed refers to: its URL, its path inside the storage dir, the bundle it
 * belongs to and that bundle's section. A resource needs downloading while its file is missing or
 * older than the resource's modified date.
 */
class MagnusUpdaterDatabase(private val context: Context) :
    SQLiteOpenHelper(context.applicationContext, "magnus_resources", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // lastUpdated holds milliseconds since 1970 (Date.time). The AUTOINCREMENT id gives the
        // insertion order that allResources sorts by.
        db.execSQL("CREATE TABLE resource (id INTEGER PRIMARY KEY AUTOINCREMENT, magnusId TEXT, parent TEXT, " +
                "type TEXT, size INTEGER, path TEXT, action TEXT, lastUpdated INTEGER, url TEXT, section TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Replaces the rows of the bundle with the given assets, whose paths are relative to the
     * storage dir.
     */
    fun update(assets: List<DownloadableAsset>, bundle: LanbeTroBundle, section: String) {
        val db = writableDatabase
        // The delete and the inserts share one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back the delete too, and the bundle keeps
        // its old rows.
        db.beginTransaction()
        try {
            db.delete("resource", "parent = ?", arrayOf(bundle.bundleId))
            // Every row takes parent from the bundle passed in and section from the argument. An
            // empty assets list leaves the bundle with no rows.
            assets.map { MagnusDbResource.createFrom(it, "") }.forEach {
                db.insert("resource", null, ContentValues().apply {
                    put("magnusId", it.magnusId)
                    put("parent", bundle.bundleId)
                    put("type", it.type)
                    put("size", it.size)
                    put("path", it.path)
                    put("action", it.action)
                    put("lastUpdated", it.lastUpdated?.time)
                    put("url", it.url)
                    put("section", section)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAllWithParent(bundleId: String) {
        writableDatabase.delete("resource", "parent = ?", arrayOf(bundleId))
    }

    fun deleteAllInSection(section: String?) {
        // Returns early on null, which also keeps a null out of the where arguments.
        section ?: return
        writableDatabase.delete("resource", "section = ?", arrayOf(section))
    }

    /**
     * Resources whose file is on disk; PartialSync picks those of deselected sections.
     */
    fun resourcesToPotentiallyDelete(): List<MagnusDbResource> =
        allResources().filter { localFile(it)?.exists() == true }

    fun resourcesToDownload(): List<MagnusDbResource> =
        allResources().filter {
            // Rows whose content dir or path is unknown are left out rather than downloaded.
            val file = localFile(it) ?: return@filter false
            val modified = it.lastUpdated
            // Example: a resource modified at 2,000 ms, against a file last written at 1,500 ms,
            // is fetched again. A null date re-fetches only a missing file.
            !file.exists() || (modified != null && modified.time > file.lastModified())
        }

    private fun localFile(resource: MagnusDbResource): File? {
        val dir = StorageManager.getDir(context) ?: return null
        return resource.path?.let { File(dir, it) }
    }

    private fun allResources(): List<MagnusDbResource> {
        val resources = mutableListOf<MagnusDbResource>()
        // The null projection returns every column, so each getColumnIndex in the helpers below
        // finds its name.
        readableDatabase.query("resource", null, null, null, null, null, "id").use { cursor ->
            while (cursor.moveToNext()) {
                resources.add(MagnusDbResource().apply {
                    magnusId = cursor.string("magnusId")
                    parent = cursor.string("parent")
                    type = cursor.string("type")
                    size = cursor.long("size")
                    path = cursor.string("path")
                    action = cursor.string("action")
                    lastUpdated = cursor.long("lastUpdated")?.let { Date(it) }
                    url = cursor.string("url")
                    section = cursor.string("section")
                })
            }
        }
        return resources
    }

    /**
     * Columns stored as NULL come back as null rather than as empty text or 0.
     */
    private fun Cursor.string(column: String): String? = getColumnIndex(column).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.long(column: String): Long? = getColumnIndex(column).let { if (isNull(it)) null else getLong(it) }
}
