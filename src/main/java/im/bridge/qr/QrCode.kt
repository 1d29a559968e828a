package im.bridge.qr

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

/**
 * A QR symbol: size × size modules, encoded by zxing core.
 */
class QrCode private constructor(private val matrix: ByteMatrix) {
    val size: Int get() = matrix.width

    /** True for a dark module; x is the column, y the row. */
    fun getModule(x: Int, y: Int): Boolean = matrix.get(x, y).toInt() == 1

    enum class Ecc(val level: ErrorCorrectionLevel) {
        LOW(ErrorCorrectionLevel.L),
        MEDIUM(ErrorCorrectionLevel.M),
        QUARTILE(ErrorCorrectionLevel.Q),
        HIGH(ErrorCorrectionLevel.H),
    }

    companion object {
        /** Throws when the text does not fit in a QR code at this level. */
        fun encodeText(text: String, ecl: Ecc): QrCode =
            QrCode(Encoder.encode(text, ecl.level, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix)
    }
}
