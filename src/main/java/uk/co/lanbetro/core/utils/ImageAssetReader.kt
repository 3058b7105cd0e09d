/*
 * Loads an image asset and returns it as PNG bytes at exactly width by height, or null if it can't
 * be decoded. resizeImage reads the asset twice: the first pass reads only its dimensions,
 * calculateInSampleSize turns them into a subsampling factor, and the second pass decodes with
 * that factor before scaling.
 */
package uk.co.lanbetro.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.InputStream

internal class ImageAssetReader {

    companion object {
        fun resizeImage(context: Context, assetName: String, width: Int, height: Int): ByteArray? {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            var `is`: InputStream = context.assets.open(assetName)
            BitmapFactory.decodeStream(`is`, null, options)

            // Calculate inSampleSize
            options.inJustDecodeBounds = false
            options.inSampleSize = calculateInSampleSize(options, width, height)
            // The bounds pass has consumed this stream, so the asset is opened again below.
            `is`.close()

            // Decode bitmap with inSampleSize set
            `is` = context.assets.open(assetName)
            var resizedBitmap: Bitmap? = `is`.use { BitmapFactory.decodeStream(it, null, options) }?.let {
                // Scaling to the exact requested size does not keep the aspect ratio.
                Bitmap.createScaledBitmap(it, width, height,true)
            }

            return if (resizedBitmap != null) {
                // Convert Bitmap to ByteArray
                val stream = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument has no effect.
                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            } else {
                // Return null if the image could not be loaded.
                null
            }
        }
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val (height: Int, width: Int) = options.run { outHeight to outWidth }
            var inSampleSize = 1

            // An image already within both bounds keeps a factor of 1 and is only scaled up.
            if (height > reqHeight || width > reqWidth) {
                val heightRatio: Int = Math.round(height.toFloat() / reqHeight)
                val widthRatio: Int = Math.round(width.toFloat() / reqWidth)
                // Taking the smaller ratio keeps the decoded image close to the requested size in
                // both dimensions. For example, a 4000x1000 image requested at 400x400 gives
                // ratios of 3 and 10, so the factor is 3.
                inSampleSize = if (heightRatio < widthRatio) {
                    heightRatio
                } else {
                    widthRatio
                }
            }
            return inSampleSize
        }
    }
}
