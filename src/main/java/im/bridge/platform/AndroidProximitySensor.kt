package im.bridge.platform

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager

/**
 * While acquired, holding the phone to the ear moves playback to the earpiece; moving it away
 * restores the audio mode and speaker state that were set before.
 */
class AndroidProximitySensor(context: Context) : PlatformProximitySensor, SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private var acquired = false
    private var near = false
    private var savedMode = AudioManager.MODE_NORMAL
    private var savedSpeaker = false

    override fun acquire() {
        // Without a proximity sensor nothing changes.
        if (acquired || sensor == null) return
        acquired = sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL) == true
    }

    override fun release() {
        if (!acquired) return
        acquired = false
        sensorManager?.unregisterListener(this)
        setNear(false)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Most sensors report only 0 (near) or their maximum range (far).
        setNear(event.values[0] < event.sensor.maximumRange)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    @Suppress("DEPRECATION")
    private fun setNear(value: Boolean) {
        val am = audioManager ?: return
        if (near == value) return
        near = value
        if (value) {
            savedMode = am.mode
            savedSpeaker = am.isSpeakerphoneOn
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
        } else {
            am.mode = savedMode
            am.isSpeakerphoneOn = savedSpeaker
        }
    }
}
