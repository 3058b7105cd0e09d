package uk.co.lanbetro.core.modules.ar

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import pro.streem.ar.sceneform.AnchorNode
import pro.streem.ar.sceneform.math.Quaternion
import pro.streem.ar.sceneform.math.Vector3

/**
 * Keeps the user's location and compass heading, and turns a place's location into a position in
 * the AR scene, where -Z is the direction the user faces. A manual azimuth replaces the compass.
 */
class NodeLocationTracker(context: Context, private val listener: NodeLocationListener) : SensorEventListener {

    interface NodeLocationListener {
        /**
         * Location and heading are known and one of them has changed.
         */
        fun onARUpdateAvailable()

        fun compassSensitivityChanged(accuracy: Int)

        fun dataChanged()
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)

    private var location: Location? = null
    private var compassAzimuth: Float? = null
    private var manualAzimuth: Float? = null

    private val azimuth: Float?
        get() = manualAzimuth ?: compassAzimuth

    fun startSensor() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stopSensor() {
        sensorManager.unregisterListener(this)
    }

    /**
     * Fixes less accurate than the location guidance asks for are ignored unless forced.
     */
    fun onLocationUpdated(location: Location, force: Boolean = false) {
        if (!force && location.accuracy > LocationGuidance.LOCATION_ACCURACY) {
            return
        }
        this.location = location
        dataUpdated()
    }

    fun setManualAzimuth(azimuth: Float) {
        manualAzimuth = azimuth
        dataUpdated()
    }

    /**
     * The scene position of a place at the given height, or null while location or heading is
     * unknown.
     */
    fun calculatePositionVector(location: LatLng, elevation: Float): Vector3? {
        val user = this.location ?: return null
        val heading = azimuth ?: return null
        val position = NodeCalculator(LatLng(user.latitude, user.longitude), heading, location, elevation).translateNode()
        return Vector3(position.x, position.y, position.z)
    }

    /**
     * Places the node and turns it about the vertical so that it faces a viewer looking towards
     * the compass bearing orientation.
     */
    fun updateNodePosition(node: AnchorNode, position: Vector3, orientation: Float) {
        node.worldPosition = position
        node.worldRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), (azimuth ?: 0f) - orientation)
    }

    fun debugInfo(): String {
        val user = location
        val where = if (user == null) "no location" else "${user.latitude},${user.longitude} ±${user.accuracy}"
        val heading = azimuth?.let { "heading $it" + if (manualAzimuth != null) " (manual)" else "" } ?: "no heading"
        return "$where ; $heading"
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        SensorManager.getOrientation(rotationMatrix, orientationAngles)
        compassAzimuth = ((Math.toDegrees(orientationAngles[0].toDouble()) + 360.0) % 360.0).toFloat()
        // The compass changes nothing while a manual azimuth is set.
        if (manualAzimuth == null) {
            dataUpdated()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        listener.compassSensitivityChanged(accuracy)
    }

    private fun dataUpdated() {
        listener.dataChanged()
        if (location != null && azimuth != null) {
            listener.onARUpdateAvailable()
        }
    }
}
