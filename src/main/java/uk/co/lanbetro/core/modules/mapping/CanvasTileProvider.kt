package uk.co.lanbetro.core.modules.mapping

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream

/**
 * Redraws the tiles of another provider on a canvas twice the standard tile size, so offline tiles
 * stay sharp on high-density screens. Missing or undecodable tiles are passed on as NO_TILE.
 */
class CanvasTileProvider(private val tileProvider: TileProvider) : TileProvider {

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        val source = tileProvider.getTile(x, y, zoom)
        val data = source?.data ?: return TileProvider.NO_TILE
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return TileProvider.NO_TILE

        val output = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(bitmap, null, Rect(0, 0, TILE_SIZE, TILE_SIZE), paint)

        val stream = ByteArrayOutputStream()
        output.compress(Bitmap.CompressFormat.PNG, 100, stream)
        bitmap.recycle()
        output.recycle()
        return Tile(TILE_SIZE, TILE_SIZE, stream.toByteArray())
    }

    companion object {
        private const val TILE_SIZE = 512
    }
}
