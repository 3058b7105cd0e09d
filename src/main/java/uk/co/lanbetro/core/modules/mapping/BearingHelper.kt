package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location

/**
 * Compass heading from the device's rotation vector sensor. The listener is told whenever a new
 * reading arrives; bearing() turns the last reading into a true-north bearing for a location.
 */
class BearingHelper : SensorEventListener {

    interface Listener {
        fun bearingUpdated()
    }

    private var sensorManager: SensorManager? = null
    private var listener: Listener? = null
    /**
     * Magnetic azimuth in degrees, null until the first reading.
     */
    private var azimuth: Float? = null

    fun start(context: Context, listener: Listener) {
        this.listener = listener
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        sensorManager = manager
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
        sensorManager = null
        listener = null
        azimuth = null
    }

    /**
     * The last heading corrected by the magnetic declination at the location, in 0..360, or null
     * without a reading.
     */
    fun bearing(location: Location): Number? {
        val magnetic = azimuth ?: return null
        val field = GeomagneticField(
            location.latitude.toFloat(),
            location.longitude.toFloat(),
            location.altitude.toFloat(),
            System.currentTimeMillis()
        )
        return (magnetic + field.declination + 360f) % 360f
    }

    override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)
        azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
        listener?.bearingUpdated()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
