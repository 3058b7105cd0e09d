package uk.co.lanbetro.core.modules.ar

import android.location.Location
import com.curiouscreature.kotlin.math.Float3
import com.curiouscreature.kotlin.math.Float4
import com.curiouscreature.kotlin.math.Mat4
import com.curiouscreature.kotlin.math.inverse
import com.curiouscreature.kotlin.math.rotation
import com.google.android.gms.maps.model.LatLng
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Places a node around the user. It is pushed distance metres straight ahead along -Z, turned by
 * the node's bearing relative to the user's heading, and set at a fixed elevation.
 */
class NodeCalculator(
        private var userLocation: LatLng,
        private var userBearing: Float,
        private val nodeLocation: LatLng,
        private val elevation: Float
) {

    /**
     * Metres between user and node, recomputed only by updateUserLocation.
     */
    var distance = distanceBetween(userLocation, nodeLocation)

    /***
     * Update user's location and bearing
     * @param location the new user's location
     * @param bearing the new user's bearing
     */
    fun updateUserLocation(location: LatLng, bearing: Float) {
        userLocation = location
        userBearing = bearing
        distance = distanceBetween(userLocation, nodeLocation)
    }

    /***
     * Node position based on user's location and bearing
     */
    fun translateNode(): Float3 {
        val initialTransformationMatrix: Mat4 = transformMatrix(Mat4.identity())
        return positionFromTransform(initialTransformationMatrix)
    }

    /***
     * Rotate a transformation matrix around the Y axis
     * @param angleInDegrees angle in degrees
     * @param transform initial transformation matrix
     */
    fun rotateNode(angleInDegrees: Float, transform: Mat4): Mat4 {
        // Post-multiplied, so the rotation applies in the node's local frame.
        return transform * rotation(Float3(0.0f, 1.0f, 0.0f), angleInDegrees)
    }

    /**
     * Gets the node's position from its transformation matrix.
     */
    private fun positionFromTransform(transform: Mat4): Float3 {
        // Only x and z come from the matrix. The height is always the fixed elevation, whatever
        // the distance.
        return Float3(x = transform[3, 0], y = elevation, z = transform[3, 2])
    }

  /***
   * Build transformation matrix for ar model placement
   * @param matrix initial transform matrix
   * @return transformed new matrix for model placement
   */
    private fun transformMatrix(matrix: Mat4): Mat4 {
        // radians to degrees
        val deltaLongitude = ((bearingBetweenLocations(
          userLocation,
          nodeLocation
        ) * 57.295776f + 360) % 360) - userBearing
        // The atan2 result in radians (-π..π) is mapped to degrees 0..360 and the heading is
        // subtracted, then wrapped again. For example, a node at -90° gives 270°. With heading 300
        // that is -30, which becomes 330.
        val correctedDeltaLongitude = (deltaLongitude + 360) % 360
        // degrees to radians
        val bearingR = correctedDeltaLongitude * 0.017453292f
        val rotatedMatrix = rotateAroundY(Mat4.identity(), bearingR)
        // Starts the node straight ahead of the user before rotation.
        val translation = Float4(x = 0.0f, y = 0.0f, z = -distance, w = 0.0f)

        return matrix * (rotatedMatrix * getTranslationMatrix(Mat4.identity(), translation))
    }

  /***
   * translate the matrix with translation value
   */
    private fun getTranslationMatrix(matrix: Mat4, translation: Float4): Mat4 {
        val result = Mat4(matrix)
        result[3] = translation
        return result
    }

  /***
   * rotate the matrix according to bearing angle in radian
   */
    private fun rotateAroundY(matrix: Mat4, rads: Float): Mat4 {
        val result = Mat4(matrix)
        val cos = cos(rads.toDouble()).toFloat()
        val sin = sin(rads.toDouble()).toFloat()

        result[0, 0] = cos
        result[0, 2] = -sin
        result[2, 0] = sin
        result[2, 2] = cos

        // The inverse of a pure rotation is the same rotation by the opposite angle.
        return inverse(result)
    }

  /***
   * distance from two location points with latitude and longitude points
   */
    private fun distanceBetween(p1: LatLng, p2: LatLng): Float {
        val results = FloatArray(3)
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results)
        // results[0] is the distance in metres. The other slots hold bearings and are not read.
        return results[0]
    }

    /***
     * Angle between two location
     */
    private fun bearingBetweenLocations(originLocation: LatLng, destLocation: LatLng): Float {
        // 0.017453292 is π/180, converting degrees to radians.
        val fLat = originLocation.latitude.toFloat() * 0.017453292f
        val fLng = originLocation.longitude.toFloat() * 0.017453292f
        val tLat = destLocation.latitude.toFloat() * 0.017453292f
        val tLng = destLocation.longitude.toFloat() * 0.017453292f

        // Initial great-circle bearing from origin to destination, in radians clockwise from
        // north, range -π..π.
        return atan2(sin(tLng - fLng) * cos(tLat), (cos(fLat) * sin(tLat)) - (sin(fLat) * cos(tLat) * cos(tLng - fLng)))
    }

}
