package im.bridge.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** Longest side, in pixels, of a photo sent in a chat. */
private const val UPLOAD_MAX_SIDE = 1920

/** Null when the bytes are no image Android can decode. */
fun decodeImageBytes(bytes: ByteArray): Bitmap? =
    try {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Exception) {
        null
    }

/**
 * Re-encodes the image as JPEG; null when it cannot be decoded.
 */
fun prepareImageJpeg(bytes: ByteArray, quality: Int = 85): ByteArray? =
    decodeImageBytes(bytes)?.let { compressJpeg(it, quality) }

/**
 * Scales the image down to at most UPLOAD_MAX_SIDE on its longest side and re-encodes it as JPEG;
 * null when it cannot be decoded.
 */
fun prepareImageForUpload(bytes: ByteArray): ByteArray? {
    val src = decodeImageBytes(bytes) ?: return null
    val longest = maxOf(src.width, src.height)
    val scaled = if (longest <= UPLOAD_MAX_SIDE) {
        src
    } else {
        val k = UPLOAD_MAX_SIDE.toFloat() / longest
        Bitmap.createScaledBitmap(src, (src.width * k).toInt().coerceAtLeast(1), (src.height * k).toInt().coerceAtLeast(1), true)
    }
    return compressJpeg(scaled, 85)
}

private fun compressJpeg(bitmap: Bitmap, quality: Int): ByteArray =
    ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        out.toByteArray()
    }
