/*
 * Contract for starting a dial tone or ringtone and stopping all sound.
 */
package im.bridge.sound

interface PlatformSoundManager {
    fun startOutgoingDialTone()
    fun startIncomingRingtone()
    fun stopAll()
}
