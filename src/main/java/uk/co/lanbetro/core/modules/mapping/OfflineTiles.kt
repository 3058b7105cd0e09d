/*
 * Shows and hides a map layer drawn from an offline tile file kept in the app's storage directory.
 * If the file is missing, it is first filled by AssetReader on a background thread. showTiles
 * either makes an existing overlay visible again or builds a new one, and the build always
 * finishes on the main thread through the handler. The overlay, its provider and the visibility
 * flag are state shared by every method. tilesRemoved must be called once the overlay has left the
 * map, so that the provider is closed and the next showTiles builds a fresh overlay.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cocoahero.android.gmaps.addons.mapbox.MapBoxOfflineTileProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import trikita.log.Log
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader

class OfflineTiles {

    private val theme: Theme = Theme.getInstance()
    /**
     * A single worker thread runs file copies one at a time, in the order they were queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    private var offlineTileOverlay: TileOverlay? = null
    private var offlineTileProvider: MapBoxOfflineTileProvider? = null
    /**
     * Tracked apart from the overlay so isVisible reads false until addTilesLayer has succeeded,
     * even if showTiles was called.
     */
    private var offlineTilesVisible: Boolean = false

    fun showTiles(context: Context?, map: GoogleMap) {
        // A null context leaves every field unchanged and shows nothing.
        if (context == null) {
            return
        }

        val tilesFileName = theme.getString("modules.map.offline_tiles")
        val tilesFile = File(StorageManager.getDir(context), tilesFileName)
        // Only the first call, or the first after tilesRemoved, builds an overlay; later calls
        // just make the existing one visible.
        if (offlineTileOverlay == null) {
            if (!tilesFile.exists()) {
                // The copy stays off the main thread, but the overlay is added back on the main
                // looper because GoogleMap must be used from the main thread.
                executor.execute {
                    // Copy file before moving onto main thread
                    AssetReader.copyAssetToFile(context, tilesFileName, tilesFile)
                    // Move back onto main thread to update UI
                    handler.post {
                        addTilesLayer(context, tilesFile, map)
                    }
                }
            } else {
                addTilesLayer(context, tilesFile, map)
            }
        } else {
            offlineTileOverlay?.isVisible = true
            offlineTilesVisible = true
        }
    }

    fun hideTiles() {
        offlineTileOverlay?.isVisible = false
        offlineTilesVisible = false
    }

    /**
     * Dropping both references makes the next showTiles take the build path again.
     */
    fun tilesRemoved() {
        offlineTileOverlay = null
        // The overlay has left the map, so its tile file is closed.
        offlineTileProvider?.close()
        offlineTileProvider = null
    }

    val isVisible: Boolean
        get() = offlineTilesVisible

    private fun addTilesLayer(context: Context, tilesFile: File, map: GoogleMap) {
        // A second showTiles made while the first copy ran finds the overlay already added.
        if (offlineTileOverlay != null) {
            return
        }
        // Held in a local so a failure after the provider opens can close it in the catch; the
        // fields are set only once every step has succeeded.
        var tileOverlay: MapBoxOfflineTileProvider? = null
        try {
            val tOptions = TileOverlayOptions()
            tileOverlay = MapBoxOfflineTileProvider(context, tilesFile)
            tOptions.tileProvider(CanvasTileProvider(tileOverlay))
            tOptions.zIndex(0.0f)
            offlineTileOverlay = map.addTileOverlay(tOptions)
            offlineTileProvider = tileOverlay
            offlineTilesVisible = true
        } catch (e: Exception) {
            tileOverlay?.close()
            Log.e("OfflineTiles", "Offline tiles could not be added", e)
        }
    }
}
