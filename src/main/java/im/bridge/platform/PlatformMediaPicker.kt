/*
 * Declares the platform contract the shared UI uses to pick images, files, contacts and location,
 * record and play voice audio, scan QR codes, and save, open or share files. Most results come
 * back through callbacks; file reads, saves and image preparation return directly. Many members
 * have default bodies that either do nothing or fall back to a simpler member, so an
 * implementation must supply only the abstract ones.
 */
package im.bridge.platform

interface PlatformMediaPicker {
    fun launchImagePicker(onResult: (PickedFile) -> Unit)
    fun launchCamera(onResult: (PickedFile) -> Unit)
    fun launchFilePicker(onResult: (PickedFile) -> Unit)
    fun launchContactPicker(onResult: (PickedContact) -> Unit)
    fun getCurrentLocation(onResult: (GeoLocation?) -> Unit)
    fun isVoiceRecording(): Boolean
    fun startVoiceRecording(onStarted: (Boolean) -> Unit)
    fun stopVoiceRecording(onResult: (PickedFile?) -> Unit)
    fun stopAudio()
    fun playAudio(uri: String, onFinished: () -> Unit)
    /**
     * By default the speed is ignored and the two-argument overload plays the file, so platforms
     * without variable speed still play it.
     */
    fun playAudio(uri: String, speed: Float = 1f, onFinished: () -> Unit) = playAudio(uri, onFinished)
    /**
     * The defaults ignore speed changes and seeks and report speed 1.
     */
    fun setPlaybackSpeed(speed: Float) {}
    fun getPlaybackSpeed(): Float = 1f
    fun seekAudio(positionMs: Long) {}
    fun isAudioPlaying(): Boolean
    fun currentPlayingUri(): String?
    fun audioPositionMs(): Long = 0L
    /**
     * With the default position also 0, a caller sees no progress.
     */
    fun audioDurationMs(): Long = 0L
    fun launchQrScanner(onResult: (String) -> Unit)
    fun readFileBytes(uri: String): ByteArray?
    fun launchAudioPicker(onResult: (PickedFile) -> Unit)
    /**
     * Both defaults return false, meaning nothing was saved.
     */
    fun saveMediaToGallery(uriOrPath: String, fileName: String? = null): Boolean = false
    fun saveToDownloads(uriOrPath: String, fileName: String, mimeType: String = "application/octet-stream"): Boolean = false
    fun openFile(uriOrPath: String, mimeType: String = "*/*")
    /**
     * The defaults return the bytes unchanged, so maxSide has no effect unless overridden.
     */
    fun prepareImageForSend(bytes: ByteArray): ByteArray? = bytes
    fun prepareAvatarJpeg(bytes: ByteArray, maxSide: Int = 256): ByteArray? = bytes
    fun shareText(text: String, title: String = "Поделиться")
    fun shareImageFile(uriOrPath: String, title: String = "Поделиться фотографией") {}
    fun shareLogFile(text: String, fileName: String, title: String = "Поделиться логом")
    fun saveCacheFile(bytes: ByteArray, fileName: String): String?
    /** Reads the file and sends it to the conversation as an attachment of its sniffed type. */
    fun sendMediaFile(conversationId: String, uriOrPath: String)
    /**
     * By default a single pick comes back as a one-element list.
     */
    fun launchMultipleImagePicker(onResult: (List<PickedFile>) -> Unit) = launchImagePicker { onResult(listOf(it)) }
    fun launchVideoPicker(onResult: (PickedFile) -> Unit) = launchFilePicker(onResult)
}
