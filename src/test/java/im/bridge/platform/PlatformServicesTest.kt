/*
 * Checks two Android services. The first is the notification manager: its channels, the intents on
 * a message notification, and call notifications. The second is the proximity sensor, which
 * switches audio between speaker and earpiece. Both run on the Robolectric application.
 * Notifications are read back from the shadow NotificationManager, and sensor readings are sent
 * through the shadow SensorManager.
 */
package im.bridge.platform

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PlatformServicesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun messageNotificationOpensTheChatAndMarksItRead() {
        // Initialisation comes first, and it creates the service channel checked next.
        initAndroidNotificationManager(app)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("bridge_service_channel"))

        // Notification id 7 and conversation conv-1 must reappear in both intents the notification
        // carries.
        platformNotificationManager.showMessageNotification(7, "Анна", "привет", "conv-1")
        val posted = shadowOf(nm).getNotification(7)
        assertNotNull(nm.getNotificationChannel(posted.channelId))
        assertEquals("bridge_messages", posted.channelId)
        // Tapping the content opens MainActivity with the conversation id.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals("im.bridge.MainActivity", open.component!!.className)
        assertEquals("conv-1", open.getStringExtra("conversation_id"))

        // Sending the intent of the notification's only action starts the connection service with
        // the MARK_READ action, the conversation id and the notification id.
        posted.actions.single().actionIntent.send()
        val started = shadowOf(app).nextStartedService
        assertEquals("im.bridge.service.BridgeConnectionService", started.component!!.className)
        assertEquals("im.bridge.action.MARK_READ", started.action)
        assertEquals("conv-1", started.getStringExtra("conversation_id"))
        assertEquals(7, started.getIntExtra("notification_id", -1))

        // Call notifications go to their own channel, and cancelNotification removes them by id.
        platformNotificationManager.showCallNotification(9999, "bob", isVideo = true)
        assertEquals("bridge_calls", shadowOf(nm).getNotification(9999).channelId)
        platformNotificationManager.cancelNotification(9999)
        assertNull(shadowOf(nm).getNotification(9999))
    }

    @Test
    fun proximitySwitchesToTheEarpieceWhileNear() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        // With a maximum range of 5, a reading of 0 counts as near and a reading of 5 as far.
        shadowOf(sensor).setMaximumRange(5f)
        shadowOf(sm).addSensor(sensor)
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The speaker starts switched on, so turning it off when near and back on when far can be
        // seen.
        am.isSpeakerphoneOn = true
        fun distance(cm: Float) =
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(cm)).build())

        val proximity = AndroidProximitySensor(app)
        proximity.acquire()
        // When near, the mode becomes communication with the speaker off, which routes audio to
        // the earpiece.
        distance(0f)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        assertFalse(am.isSpeakerphoneOn)
        distance(5f)
        assertEquals(AudioManager.MODE_NORMAL, am.mode)
        assertTrue(am.isSpeakerphoneOn)

        // released while near: the speaker comes back and the sensor is no longer watched
        distance(0f)
        proximity.release()
        assertTrue(am.isSpeakerphoneOn)
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }
}
