/*
 * Lets callers take and give up use of the proximity sensor.
 */
package im.bridge.platform

interface PlatformProximitySensor {
    fun acquire()
    fun release()
}
