/*
 * Growable bit sequence: integers and other buffers are appended most-significant bit first, and
 * single bits are read back as 0 or 1.
 */
package im.bridge.qr

class BitBuffer {
    private val bits = ArrayList<Boolean>()

    fun getBitLength(): Int = bits.size

    fun getBit(index: Int): Int {
        return if (bits[index]) 1 else 0
    }

    fun appendBits(value: Int, len: Int) {
        // Length 32 is rejected, so one call appends at most 31 low bits; a length of 0 appends
        // nothing.
        if (len < 0 || len >= 32) throw IllegalArgumentException("Длина бит должна быть от 0 до 31")
        for (i in len - 1 downTo 0) {
            bits.add(((value ushr i) and 1) != 0)
        }
    }

    fun appendData(other: BitBuffer) {
        bits.addAll(other.bits)
    }

    fun clone(): BitBuffer {
        val buffer = BitBuffer()
        buffer.bits.addAll(bits)
        return buffer
    }
}
